package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SearchTest extends PluginTest {

    @Test
    void searchTypeMenuAnswersAfterEachEmptyQuery() {
        openMainMenu();
        click("Search");
        click("Search by Permission");
        answer("");
        click("Search by Group");
        answer("");
        click("Search by Player");
        answer("");
        assertTrue(printed().contains("[Steve] Please enter a player name."));
        click("Back");
        assertEquals("LuckPerms Groups", shown().getTitle());
    }

    @Test
    void aDeletedGroupLeavesTheSearch() {
        openMainMenu();
        click("+ Create Group");
        answer("temp");
        run("lp group temp permission set kit.temp", "Steve /lpgui");
        server.tick(600);
        rightClick("temp");
        click("Delete Group");
        click("Search");
        click("Search by Permission");
        answer("kit");
        slotOf("No Results Found");
    }
}
