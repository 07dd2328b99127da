/*
 * Tests searching by permission, group and player: the search type menu, the anvil query, the
 * result lore, and where clicking a result leads. A permission search started from the main menu
 * spans all groups, one started inside a group covers that group only, and results follow group
 * deletions.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.luckperms.api.node.Node;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

class SearchTest extends PluginTest {

    /**
     * Opens Search in the current menu, picks the search type and submits the query through the
     * anvil.
     */
    void search(String type, String query) {
        click("Search");
        click(type);
        answer(query);
    }

    @Test
    void permissionSearchListsMatchesAcrossGroupsOrWithinOne() {
        createGroup("default", "kit.a");
        createGroup("vip").data().add(Node.builder("kit.vip").value(false).withContext("world", "nether").build());
        refreshCache();
        openMainMenu();
        // Upper-case KIT still matches kit.a and kit.vip, so matching ignores case. Each result's
        // lore names its group first.
        search("Search by Permission", "KIT");
        assertEquals(List.of("Group: default", "Status: enabled", "Context: global", "Expiry: never"), lore("kit.a"));
        assertEquals(List.of("Group: vip", "Status: disabled", "Context: world=nether", "Expiry: never"), lore("kit.vip"));
        click("kit.vip");
        assertEquals("Group: vip", lore("Permission Info").get(1));

        click("Back");
        // Searching from inside vip lists only kit.vip, and Back returns to vip rather than to the
        // main menu.
        search("Search by Permission", "kit");
        assertEquals("kit.vip", nameAt(0));
        assertNull(nameAt(1));
        click("Back");
        assertEquals("Permissions of vip", shown().getTitle());
        search("Search by Permission", "nothing");
        slotOf("No Results Found");
    }

    @Test
    void aPermissionOfTwoGroupsIsListedAndOpenedForEachGroup() {
        createGroup("default", "kit.a");
        createGroup("vip", "kit.a");
        refreshCache();
        openMainMenu();
        Set<String> opened = new HashSet<>();
        // kit.a held by two groups yields two results. Clicking slot 0 and then slot 1 must open
        // the edit menu for the group named in that result's lore, whichever order the results
        // come in.
        for (int slot = 0; slot < 2; slot++) {
            run("Steve /lpgui");
            search("Search by Permission", "kit");
            String group = shown().getItem(slot).getItemMeta().getLore().get(0);
            run("click Steve " + slot);
            assertEquals(group, lore("Permission Info").get(1));
            opened.add(group);
        }
        assertEquals(Set.of("Group: default", "Group: vip"), opened);
        // From inside each group, the single kit.a result opens that group's node.
        for (String group : List.of("default", "vip")) {
            run("Steve /lpgui");
            click(group);
            search("Search by Permission", "kit");
            click("kit.a");
            assertEquals("Group: " + group, lore("Permission Info").get(1));
        }
    }

    @Test
    void groupSearchOpensTheGroupOrItsOptions() {
        createGroup("vip");
        openMainMenu();
        // Group search also ignores case: V finds vip and not default.
        search("Search by Group", "V");
        assertEquals("vip", nameAt(0));
        assertNull(nameAt(1));
        click("vip");
        assertEquals("Permissions of vip", shown().getTitle());
        click("Back");
        search("Search by Group", "vip");
        rightClick("vip");
        assertEquals("Group Options: vip", shown().getTitle());
        // Only the options menu listens
        assertEquals(1, InventoryClickEvent.getHandlerList().getRegistrations().size());
    }

    @Test
    void playerSearchFindsOnlinePlayers() {
        run("join Alex");
        openMainMenu();
        // al matches Alex but not Steve.
        search("Search by Player", "al");
        assertEquals("Alex", nameAt(0));
        assertNull(nameAt(1));
        click("Alex");
        assertEquals("Permissions of Alex", shown().getTitle());
    }

    @Test
    void searchTypeMenuAnswersAfterEachEmptyQuery() {
        openMainMenu();
        click("Search");
        click("Search by Permission");
        // Each empty query reopens the search type menu. The player search prints a hint, and Back
        // still reaches the main menu.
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
        createGroup("temp", "kit.temp");
        refreshCache();
        openMainMenu();
        rightClick("temp");
        click("Delete Group");
        // The search has no results right after the delete, without another refreshCache.
        search("Search by Permission", "kit");
        slotOf("No Results Found");
    }
}
