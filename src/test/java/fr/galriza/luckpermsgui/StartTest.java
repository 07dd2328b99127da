/*
 * Checks start-up and lifetime behaviour: the default config written on enable, the cache filled
 * with groups, /lpgui for a player and for the console, the cache refresh timer and its stop,
 * logging of menu changes, and reading item materials from the config while the server runs.
 */
package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.galriza.luckpermsgui.data.CacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    Path config() {
        // saveDefaultConfig writes into plugins/<plug-in name>/ under the server folder.
        return folder.toPath().resolve("plugins/LuckPermsGUIPlus/config.yml");
    }

    @Test
    void enableWritesTheDefaultConfigAndFillsTheCache() throws IOException {
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(shipped.readAllBytes(), StandardCharsets.UTF_8), Files.readString(config()));
        }
        // A fresh server has only the default group, already cached right after enable.
        assertEquals(List.of("default"), List.copyOf(LuckPermsGUIPlus.getInstance().getCacheManager().getGroupNames()));
    }

    @Test
    void playerGetsTheMainMenuAndTheConsoleIsRefused() {
        openMainMenu();
        assertEquals("LuckPerms Groups", shown().getTitle());
        assertEquals("default", nameAt(0));
        assertEquals(List.of("Permissions: 0", "", "Left-click to view permissions", "Right-click for group options"),
                lore("default"));
        for (String button : List.of("Sort by Name", "Sort by Permissions", "+ Create Group", "Players", "Search", "Close")) {
            slotOf(button);
        }

        run("/lpgui");
        assertTrue(printed().contains("[console] This command can only be used by players."));
    }

    @Test
    void cacheIsReReadEveryIntervalUntilDisabled() {
        CacheManager cache = LuckPermsGUIPlus.getInstance().getCacheManager();
        run("lp group default permission set kit.a");
        // 599 ticks is one short of the 600-tick interval (30 seconds at 20 ticks per second), so
        // the new node is not counted yet. One more tick runs the refresh.
        server.tick(599);
        assertEquals(0, cache.getGroupPermissionCount("default"));
        server.tick(1);
        assertEquals(1, cache.getGroupPermissionCount("default"));

        // After stop the timer no longer runs, so the later node is never counted.
        server.stop();
        run("lp group default permission set kit.b");
        refreshCache();
        assertEquals(1, cache.getGroupPermissionCount("default"));
    }

    @Test
    void changesMadeInTheMenusAreWrittenToThePluginLog() {
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("LuckPermsGUIPlus");
        logger.addHandler(handler);
        try {
            openMainMenu();
            click("+ Create Group");
            answer("vip");
        } finally {
            // Removed in finally so the handler does not stay on the logger for later tests.
            logger.removeHandler(handler);
        }
        assertTrue(log.contains("Created group: vip"), log.toString());
    }

    @Test
    void itemEditsShowWithoutRestartAndUnknownMaterialsFallBackToStone() throws IOException {
        openMainMenu();
        click("Players");
        assertEquals(Material.ARROW, item("Back").getType());
        // The config is edited on disk without a reload, and the next menu drawn reads the new
        // back material.
        Files.writeString(config(), Files.readString(config())
                .replace("back: ARROW", "back: DIAMOND")
                .replace("player: PLAYER_HEAD", "player: NO_SUCH_MATERIAL"));
        click("Steve");
        assertEquals(Material.DIAMOND, item("Back").getType());
        click("Back");
        // Steve's head uses the unknown material name and falls back to stone.
        assertEquals(Material.STONE, item("Steve").getType());
    }
}
