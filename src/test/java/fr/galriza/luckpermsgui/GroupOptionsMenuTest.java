/*
 * Exercises the group options menu reached by right-clicking a group: duplicating, deleting,
 * renaming, editing prefix, suffix and display name, and picking an icon material, each entered
 * through the anvil prompt. Each test checks the stored LuckPerms nodes and which menu is shown
 * afterwards.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import net.luckperms.api.node.Node;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class GroupOptionsMenuTest extends PluginTest {

    /**
     * Steve opens the options of vip, a group holding kit.vip.
     */
    void openVipOptions() {
        createGroup("vip", "kit.vip");
        refreshCache();
        openMainMenu();
        rightClick("vip");
    }

    /**
     * Node keys in the order getNodes returns them, so comparing against a List also checks that
     * order.
     */
    List<String> keys(String group) {
        return group(group).getNodes().stream().map(Node::getKey).collect(Collectors.toList());
    }

    @Test
    void duplicateMakesAGroupWithTheSameNodes() {
        openVipOptions();
        click("Duplicate Group");
        answer("vip2");
        // The copy holds the same nodes, the source keeps its own, and the options menu stays on
        // vip.
        assertEquals(List.of("kit.vip"), keys("vip2"));
        assertEquals(List.of("kit.vip"), keys("vip"));
        assertEquals("Group Options: vip", shown().getTitle());
    }

    @Test
    void deleteRemovesAGroupButNotDefault() {
        openVipOptions();
        click("Delete Group");
        assertNull(group("vip"));
        assertEquals("LuckPerms Groups", shown().getTitle());
        // default cannot be deleted: the refusal goes to chat and the group survives.
        rightClick("default");
        click("Delete Group");
        assertTrue(printed().contains("[Steve] Cannot delete default group."));
        assertNotNull(group("default"));
    }

    @Test
    void renameMovesTheNodesToTheNewName() {
        openVipOptions();
        click("Rename Group");
        answer("gold");
        assertNull(group("vip"));
        assertEquals(List.of("kit.vip"), keys("gold"));
        assertEquals("LuckPerms Groups", shown().getTitle());
        // The same name in capitals is the same group, which stays
        rightClick("gold");
        click("Rename Group");
        answer("GOLD");
        assertEquals(List.of("kit.vip"), keys("gold"));
    }

    @Test
    void prefixSuffixAndDisplayNameAreSetAndEmptyInputRemovesThem() {
        openVipOptions();
        click("Edit Prefix");
        answer("[VIP]");
        click("Edit Suffix");
        answer("+");
        click("Edit Display Name");
        answer("Very Important");
        assertEquals("Current: [VIP]", lore("Edit Prefix").get(1));
        assertEquals("Current: +", lore("Edit Suffix").get(1));
        assertEquals("Current: Very Important", lore("Edit Display Name").get(1));
        assertEquals("Very Important", group("vip").getDisplayName());

        click("Edit Prefix");
        answer("");
        assertEquals("Current: None", lore("Edit Prefix").get(1));
        // The prefix node is gone. The suffix node carries priority 100 in its key, and the
        // display name keeps its spaces.
        assertEquals(List.of("kit.vip", "suffix.100.+", "displayname.Very Important"), keys("vip"));
    }

    @Test
    void iconTakesAKnownMaterialAndBackShowsIt() {
        openVipOptions();
        click("Edit Icon");
        // An unknown name is refused in chat. An accepted name is stored and shown upper-cased, as
        // the Material constant.
        answer("no_such_material");
        assertTrue(printed().contains("[Steve] Invalid material name."));
        click("Edit Icon");
        answer("diamond_sword");
        assertEquals("Current: DIAMOND_SWORD", lore("Edit Icon").get(1));
        click("Back");
        // Back to the main menu draws vip with the chosen icon.
        assertEquals(Material.DIAMOND_SWORD, item("vip").getType());
    }
}
