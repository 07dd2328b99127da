/*
 * Checks the main group menu: the permission count and icon of each group entry, paging, sorting
 * by name or by permission count, creating groups through the anvil prompt, and the buttons
 * leading to players, search, group views and options.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

class MainMenuTest extends PluginTest {

    /**
     * Reads display names from slot 0 up to the first empty slot. It stops at 45 so the control
     * row, which starts at slot 45, is never read.
     */
    List<String> groupsShown() {
        List<String> names = new ArrayList<>();
        for (int slot = 0; slot < 45 && nameAt(slot) != null; slot++) {
            names.add(nameAt(slot));
        }
        return names;
    }

    @Test
    void groupsShowTheirCountAndTheirOwnIcon() {
        // The icon node luckpermsgui.icon.<MATERIAL> counts among vip's 3 permissions. mod names
        // no known material and falls back to a book.
        createGroup("vip", "kit.a", "kit.b", "luckpermsgui.icon.DIAMOND");
        createGroup("mod", "luckpermsgui.icon.NO_SUCH_MATERIAL");
        refreshCache();
        openMainMenu();
        assertEquals("Permissions: 3", lore("vip").get(0));
        assertEquals(Material.DIAMOND, item("vip").getType());
        assertEquals(Material.BOOK, item("mod").getType());
    }

    @Test
    void groupsArePagedByFortyFive() {
        // 44 created groups plus default make exactly 45, one full page with no Next Page in slot
        // 53.
        for (int i = 0; i < 44; i++) {
            createGroup(String.format("g%02d", i));
        }
        openMainMenu();
        assertEquals(45, groupsShown().size());
        assertNull(shown().getItem(53));

        // A 46th group spills onto page two. Reopening with /lpgui rebuilds the list, and slot 45
        // then holds Sort by Name.
        createGroup("g44");
        run("Steve /lpgui");
        assertEquals("Sort by Name", nameAt(45));
        click("Next Page");
        assertEquals(List.of("g44"), groupsShown());
        assertNull(shown().getItem(53));
        click("Previous Page");
        // Name order puts default before g00, just as it puts a, b and c before default.
        assertEquals("default", nameAt(0));
        assertEquals("g43", nameAt(44));
    }

    @Test
    void groupsSortByNameOrByMostPermissions() {
        createGroup("c", "kit.c");
        createGroup("a");
        createGroup("b", "kit.b", "kit.bb");
        refreshCache();
        openMainMenu();
        assertEquals(List.of("a", "b", "c", "default"), groupsShown());
        click("Sort by Permissions");
        // By permissions, b (2) comes before c (1). The tie at 0 between a and default comes out
        // with a first.
        assertEquals(List.of("b", "c", "a", "default"), groupsShown());
        click("Sort by Name");
        assertEquals(List.of("a", "b", "c", "default"), groupsShown());
    }

    @Test
    void createGroupMakesTheGroupAndRefusesInvalidNames() {
        openMainMenu();
        click("+ Create Group");
        // The group is stored lower-cased as builders, while the message keeps the typed case and
        // the inventory closes.
        answer("Builders");
        assertNotNull(group("builders"));
        assertTrue(printed().contains("[Steve] Group Builders created."));
        assertNull(shown());

        run("Steve /lpgui");
        click("+ Create Group");
        // A name with a space is refused, so only builders joins default in the list.
        answer("bad name");
        assertTrue(printed().contains("[Steve] Invalid group name"));
        run("Steve /lpgui");
        assertEquals(List.of("builders", "default"), groupsShown());
    }

    @Test
    void emptyGroupNameReopensAMenuThatAnswers() {
        openMainMenu();
        click("+ Create Group");
        // Empty input prints a hint and reopens a main menu whose buttons still respond.
        answer("");
        assertTrue(printed().contains("[Steve] Please enter a group name."));
        click("Players");
        assertEquals("Players", shown().getTitle());
    }

    @Test
    void buttonsOpenTheSearchAndClose() {
        openMainMenu();
        click("Search");
        assertEquals("Search Type", shown().getTitle());
        click("Back");
        click("Close");
        assertNull(shown());
    }

    @Test
    void clickOpensAGroupAndRightClickItsOptions() {
        openMainMenu();
        click("default");
        assertEquals("Permissions of default", shown().getTitle());
        click("Back");
        rightClick("default");
        assertEquals("Group Options: default", shown().getTitle());
        // Only the options menu listens
        assertEquals(1, InventoryClickEvent.getHandlerList().getRegistrations().size());
    }
}
