package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GroupMenuTest extends PluginTest {

    @Test
    void menuAnswersAfterAddingAPermissionAndAfterEmptyInput() {
        openDefaultGroup();
        click("+ Add Permission");
        answer("essentials.fly");
        click("+ Add Permission");
        assertEquals("Add Permission to default", shown().getTitle());
        answer("");
        assertTrue(printed().contains("[Steve] Please enter a permission."));
        click("Back");
        assertEquals("LuckPerms Groups", shown().getTitle());
    }
}
