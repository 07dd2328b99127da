package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PermissionMenuTest extends PluginTest {

    @Test
    void menuAnswersAfterBadOrEmptyInput() {
        editEssentialsFly();
        click("Make Temporary");
        answer("2x");
        assertTrue(printed().contains("[Steve] Invalid duration format. Use: 1d, 2h, 30m, 45s"));
        click("Make Temporary");
        answer("");
        click("Manage Contexts");
        answer("world");
        assertTrue(printed().contains("[Steve] Invalid context format. Use key=value (e.g. world=nether)"));
        click("Manage Contexts");
        answer("");
        click("Back");
        assertEquals("Permissions of default", shown().getTitle());
    }
}
