/*
 * Covers the player side: the Players list with LuckPerms data for each known player, opening a
 * player's permissions, toggling a user node, and the chat replies of the buttons that have no
 * player action.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import org.junit.jupiter.api.Test;

class PlayersTest extends PluginTest {

    @Test
    void playerListShowsLuckPermsDataAndOpensAPlayer() {
        // Alex joins and quits before the menu opens, and is listed as having no LuckPerms data.
        // Steve shows his primary group and his group count.
        run("join Alex", "quit Alex");
        openMainMenu();
        click("Players");
        assertEquals(List.of("Primary Group: default", "Groups: 1"), lore("Steve"));
        assertEquals(List.of("No LuckPerms data"), lore("Alex"));
        click("Steve");
        assertEquals("Permissions of Steve", shown().getTitle());
        click("Back");
        // Back from the player leads to the Players list, and Back again leads to the main menu.
        click("Back");
        assertEquals("LuckPerms Groups", shown().getTitle());
    }

    @Test
    void playerPermissionsToggleAndTheOtherButtonsAnswer() {
        openMainMenu();
        run("lp user Steve permission set fly.me");
        click("Players");
        click("Steve");
        click("fly.me");
        assertEquals("Status: disabled", lore("fly.me").get(0));
        assertTrue(printed().contains("[Steve] Toggled fly.me in Steve."));
        // The node is read back from the user manager, so the check covers the stored LuckPerms
        // data and not only the lore.
        Node flyMe = LuckPermsProvider.get().getUserManager().getUser(server.getPlayer("Steve").getUniqueId())
                .getNodes().stream().filter(node -> node.getKey().equals("fly.me")).findFirst().orElseThrow();
        assertFalse(flyMe.getValue());

        click("Search");
        click("+ Add Permission");
        rightClick("fly.me");
        // In the player menu, Search, + Add Permission and right-click on a node each answer with
        // a chat message.
        for (String message : List.of("Search not yet implemented for player permissions.",
                "Add permission not yet implemented for players.", "Permission options not yet implemented for players.")) {
            assertTrue(printed().contains("[Steve] " + message), message);
        }
    }

    @Test
    void toggleKeepsTheNodesContextAndExpiry() {
        openMainMenu();
        User steve = LuckPermsProvider.get().getUserManager().getUser(server.getPlayer("Steve").getUniqueId());
        long expiry = System.currentTimeMillis() / 1000 + 3600;
        steve.data().add(Node.builder("fly.me").withContext("world", "nether").expiry(expiry).build());
        click("Players");
        click("Steve");
        click("fly.me");
        // The expected node has the same key, context and expiry with value false; finding it
        // shows the toggle kept all three.
        assertTrue(steve.getNodes().contains(
                Node.builder("fly.me").value(false).withContext("world", "nether").expiry(expiry).build()));
    }
}
