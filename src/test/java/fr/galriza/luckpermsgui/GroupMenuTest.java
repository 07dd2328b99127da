/*
 * Checks the group permissions menu: how each node's lore shows status, context and time left,
 * paging, left-click toggling of the node in the clicked slot, adding a permission through the
 * anvil prompt, the chat summary from Get Group Info, and the Search and Back buttons.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;

import org.junit.jupiter.api.Test;

class GroupMenuTest extends PluginTest {

    @Test
    void permissionsShowStatusContextAndTimeLeftAndArePaged() {
        Group group = createGroup("default", "kit.on");
        // Seconds since the epoch, the unit Node.Builder.expiry(long) takes.
        long now = System.currentTimeMillis() / 1000;
        group.data().add(Node.builder("kit.off").value(false).build());
        group.data().add(Node.builder("kit.world").withContext("world", "nether").build());
        // 90061 seconds is 86400 (1 day) + 3600 (1 hour) + 60 (1 minute) + 1 second, shown as the
        // time left 1d 1h 1m 1s.
        group.data().add(Node.builder("kit.day").expiry(now + 90061).build());
        // Already five seconds in the past, so its lore reads expired instead of a time left.
        group.data().add(Node.builder("kit.gone").expiry(now - 5).build());
        refreshCache();
        openDefaultGroup();
        assertEquals(List.of("Status: enabled", "Context: global", "Expiry: never"), lore("kit.on").subList(0, 3));
        assertEquals("Status: disabled", lore("kit.off").get(0));
        assertEquals("Context: world=nether", lore("kit.world").get(1));
        assertEquals("Status: temporary", lore("kit.day").get(0));
        // A second may pass between the expiry and the drawing
        assertTrue(Set.of("Expiry: 1d 1h 1m 1s", "Expiry: 1d 1h 1m").contains(lore("kit.day").get(2)));
        assertEquals("Expiry: expired", lore("kit.gone").get(2));
        // Five nodes fit on one page, so slot 53 holds no Next Page button.
        assertNull(shown().getItem(53));

        // 41 more nodes make 46, one past a full page of 45, so page two holds page.40 alone.
        for (int i = 0; i < 41; i++) {
            group.data().add(Node.builder("page." + i).build());
        }
        refreshCache();
        // Reopening the group after the refresh makes the menu list the new nodes.
        click("Back");
        click("default");
        click("Next Page");
        assertEquals("page.40", nameAt(0));
        assertNull(nameAt(1));
    }

    @Test
    void clickTogglesAPermission() {
        createGroup("default", "kit.a");
        refreshCache();
        openDefaultGroup();
        click("kit.a");
        assertEquals("Status: disabled", lore("kit.a").get(0));
        assertFalse(onlyNode("default").getValue());
        assertTrue(printed().contains("[Steve] Toggled kit.a in default."));
    }

    /**
     * Two kit.a nodes differ only in context and expiry. Clicking slot 1 must flip the node drawn
     * there, keeping its context and expiry with value false, and must leave the global node as it
     * was.
     */
    @Test
    void clickTogglesTheNodeInItsSlotAndKeepsItsContextAndExpiry() {
        Group group = createGroup("default", "kit.a");
        long expiry = System.currentTimeMillis() / 1000 + 3600;
        group.data().add(Node.builder("kit.a").withContext("world", "nether").expiry(expiry).build());
        refreshCache();
        openDefaultGroup();
        assertEquals("Context: world=nether", shown().getItem(1).getItemMeta().getLore().get(1));
        run("click Steve 1");
        assertEquals(Set.of(Node.builder("kit.a").build(),
                Node.builder("kit.a").value(false).withContext("world", "nether").expiry(expiry).build()),
                Set.copyOf(group("default").getNodes()));
    }

    /**
     * After an add, + Add Permission must open a fresh prompt. Empty input prints a hint and
     * reopens a group menu whose Back still leads to the main menu.
     */
    @Test
    void menuAnswersAfterAddingAPermissionAndAfterEmptyInput() {
        openDefaultGroup();
        click("+ Add Permission");
        answer("essentials.fly");
        assertEquals("essentials.fly", onlyNode("default").getKey());
        click("+ Add Permission");
        assertEquals("Add Permission to default", shown().getTitle());
        answer("");
        assertTrue(printed().contains("[Steve] Please enter a permission."));
        click("Back");
        assertEquals("LuckPerms Groups", shown().getTitle());
    }

    /**
     * Of the four nodes, only kit.a and kit.b count as permissions (Total: 2), with kit.b shown
     * disabled along with its world context. The group.vip node appears as a "- vip" line. Weight
     * reads None until the group holds a weight node, as vip's 10 shows.
     */
    @Test
    void groupInfoIsPrintedInChat() {
        Group group = createGroup("default", "kit.a", "displayname.Everyone", "group.vip");
        group.data().add(Node.builder("kit.b").value(false).withContext("world", "nether").build());
        createGroup("vip", "weight.10");
        refreshCache();
        openDefaultGroup();
        click("Get Group Info");
        // Printing the summary to chat closes the inventory.
        assertNull(shown());
        for (String line : List.of("§6=== Group Information: default ===", "§eDisplay Name: §fEveryone",
                "§eWeight: §fNone", "  §f- vip", "  §fTotal: 2", "  §fEnabled: 1", "  §fDisabled: 1", "  §a+kit.a",
                "  §c-kit.b", "  §fworld: nether")) {
            assertTrue(printed().contains("[Steve] " + line + "\n"), line);
        }
        run("Steve /lpgui");
        click("vip");
        click("Get Group Info");
        assertTrue(printed().contains("[Steve] §eWeight: §f10\n"));
    }

    /**
     * Back from the search type menu returns to the group it was opened from, and Back again leads
     * to the main menu.
     */
    @Test
    void searchIsLimitedToTheGroupAndBackReturnsToTheMainMenu() {
        openDefaultGroup();
        click("Search");
        click("Back");
        assertEquals("Permissions of default", shown().getTitle());
        click("Back");
        assertEquals("LuckPerms Groups", shown().getTitle());
    }
}
