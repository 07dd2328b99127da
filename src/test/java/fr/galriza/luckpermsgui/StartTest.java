package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void playerGetsTheMainMenuAndTheConsoleIsRefused() {
        openMainMenu();
        assertEquals("LuckPerms Groups", shown().getTitle());
        assertEquals("default", shown().getItem(0).getItemMeta().getDisplayName());
        assertEquals(List.of("Permissions: 0", "", "Left-click to view permissions", "Right-click for group options"),
                shown().getItem(0).getItemMeta().getLore());
        for (String button : List.of("Sort by Name", "Sort by Permissions", "+ Create Group", "Players", "Search", "Close")) {
            slotOf(button);
        }

        run("/lpgui");
        assertTrue(printed().contains("[console] This command can only be used by players."));
    }
}
