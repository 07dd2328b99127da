package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainMenuTest extends PluginTest {

    @Test
    void emptyGroupNameReopensAMenuThatAnswers() {
        openMainMenu();
        click("+ Create Group");
        answer("");
        assertTrue(printed().contains("[Steve] Please enter a group name."));
        click("Players");
        assertEquals("Players", shown().getTitle());
    }
}
