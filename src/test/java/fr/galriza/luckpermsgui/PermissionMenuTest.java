/*
 * Tests the single-permission edit menu opened by right-clicking essentials.fly: its info lore,
 * the status toggle, the Make Temporary duration prompt and the Manage Contexts prompt. It covers
 * refused input and whether an earlier expiry and contexts survive later edits.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PermissionMenuTest extends PluginTest {

    @Test
    void statusTogglesThePermission() {
        editEssentialsFly();
        assertEquals(List.of("Permission: essentials.fly", "Group: default", "Expiry: Never"), lore("Permission Info"));
        click("Status: Enabled");
        // slotOf fails the test unless the button now reads Status: Disabled.
        slotOf("Status: Disabled");
        assertFalse(onlyNode("default").getValue());
    }

    @Test
    void makeTemporaryTakesDaysHoursMinutesOrSeconds() {
        editEssentialsFly();
        // Each unit maps to its seconds: 1d = 86400, 2h = 7200, 30m = 1800, 45s = 45. The
        // unspecified iteration order of Map.of does not matter, since each round is checked on
        // its own.
        for (Map.Entry<String, Long> duration : Map.of("1d", 86400L, "2h", 7200L, "30m", 1800L, "45s", 45L).entrySet()) {
            click("Make Temporary");
            // Taken before the answer, so a second boundary crossed while it runs makes the
            // measured span one longer, which the check allows.
            long before = System.currentTimeMillis() / 1000;
            answer(duration.getKey());
            long seconds = onlyNode("default").getExpiry().getEpochSecond() - before;
            assertTrue(seconds == duration.getValue() || seconds == duration.getValue() + 1, duration.getKey());
            assertEquals("Status: temporary", lore("essentials.fly").get(0));
            // The answer returns to the group list, so this reopens the edit menu for the next
            // duration.
            rightClick("essentials.fly");
        }
    }

    @Test
    void badDurationsAndContextsAreRefusedAndTheMenuStillAnswers() {
        editEssentialsFly();
        // A missing number, an unknown unit, a negative amount, nothing
        for (String duration : List.of("h", "5x", "-5m", "")) {
            click("Make Temporary");
            answer(duration);
            // Each refused entry reopens the edit menu instead of the group list.
            assertEquals("Edit Permission", shown().getTitle());
        }
        // A missing value, two '=', nothing
        for (String context : List.of("world=", "a=b=c", "")) {
            click("Manage Contexts");
            answer(context);
            assertEquals("Edit Permission", shown().getTitle());
        }
        assertTrue(printed().contains("[Steve] Invalid duration format. Use: 1d, 2h, 30m, 45s"));
        assertTrue(printed().contains("[Steve] Invalid context format. Use key=value (e.g. world=nether)"));
        // No refused entry reached the node: it has neither an expiry nor a context.
        assertFalse(onlyNode("default").hasExpiry());
        assertTrue(onlyNode("default").getContexts().isEmpty());
        click("Back");
        assertEquals("Permissions of default", shown().getTitle());
    }

    @Test
    void changesKeepTheNodesExpiryAndContexts() {
        editEssentialsFly();
        click("Make Temporary");
        answer("2h");
        long expiry = onlyNode("default").getExpiry().getEpochSecond();
        // Each context is added from a freshly reopened edit menu, since every answer returns to
        // the group list.
        for (String context : List.of("world=nether", "server=lobby")) {
            rightClick("essentials.fly");
            click("Manage Contexts");
            answer(context);
        }
        rightClick("essentials.fly");
        click("Status: Enabled");
        Map<String, Set<String>> contexts = Map.of("server", Set.of("lobby"), "world", Set.of("nether"));
        assertEquals(contexts, onlyNode("default").getContexts().toMap());
        assertEquals(expiry, onlyNode("default").getExpiry().getEpochSecond());
        assertFalse(onlyNode("default").getValue());
        // The toggle stays in the edit menu, so Make Temporary is clicked directly. A new duration
        // replaces the expiry but must keep both contexts.
        click("Make Temporary");
        answer("1d");
        assertEquals(contexts, onlyNode("default").getContexts().toMap());
    }

    @Test
    void manageContextsAddsAContext() {
        editEssentialsFly();
        click("Manage Contexts");
        answer("world=nether");
        assertEquals(Map.of("world", Set.of("nether")), onlyNode("default").getContexts().toMap());
        assertEquals("Context: world=nether", lore("essentials.fly").get(1));
    }
}
