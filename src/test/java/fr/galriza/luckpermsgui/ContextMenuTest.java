/*
 * Drives the context editor of a group permission through its menus, checking after each step the
 * contexts stored on the default group's only node.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ContextMenuTest extends PluginTest {

    /**
     * Adding world=nether and then editing it into server=lobby replaces the context rather than
     * adding a second one, and right-click removes it. The malformed "bad" leaves the node
     * unchanged, so the next add yields a single world=end entry whose lore splits key and value.
     */
    @Test
    void eachChangeIsListedAndActsOnTheNodeAsItNowIs() {
        editEssentialsFly();
        rightClick("Manage Contexts");
        assertEquals("Manage Contexts", shown().getTitle());
        click("+ Add Context");
        answer("world=nether");
        assertEquals(Map.of("world", Set.of("nether")), onlyNode("default").getContexts().toMap());
        click("world=nether");
        answer("server=lobby");
        assertEquals(Map.of("server", Set.of("lobby")), onlyNode("default").getContexts().toMap());
        rightClick("server=lobby");
        assertEquals(Map.of(), onlyNode("default").getContexts().toMap());
        click("+ Add Context");
        answer("bad");
        click("+ Add Context");
        answer("world=end");
        assertEquals(List.of("Key: world", "Values: end", "", "Left-click to edit", "Right-click to remove"), lore("world=end"));
        click("Back");
        assertEquals("Permission: essentials.fly", lore("Permission Info").get(0));
        // Deleting from the edit menu removes the node and returns to the group's permission list,
        // not to the contexts menu.
        click("Delete Permission");
        assertEquals(List.of(), List.copyOf(group("default").getNodes()));
        assertEquals("Permissions of default", shown().getTitle());
    }

    /**
     * With an expiry set first and two contexts added, editing or removing one context must leave
     * the other context and the expiry second untouched.
     */
    @Test
    void eachChangeKeepsTheOtherContextsAndTheExpiry() {
        editEssentialsFly();
        click("Make Temporary");
        answer("2h");
        long expiry = onlyNode("default").getExpiry().getEpochSecond();
        // Setting the duration returns to the group's list, so the permission is right-clicked to
        // reopen its edit menu.
        rightClick("essentials.fly");
        rightClick("Manage Contexts");
        click("+ Add Context");
        answer("world=nether");
        click("+ Add Context");
        answer("server=lobby");
        assertEquals(Map.of("server", Set.of("lobby"), "world", Set.of("nether")), onlyNode("default").getContexts().toMap());
        click("world=nether");
        answer("world=end");
        assertEquals(Map.of("server", Set.of("lobby"), "world", Set.of("end")), onlyNode("default").getContexts().toMap());
        rightClick("server=lobby");
        assertEquals(Map.of("world", Set.of("end")), onlyNode("default").getContexts().toMap());
        assertEquals(expiry, onlyNode("default").getExpiry().getEpochSecond());
    }
}
