package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stub.server.StubServer;

/**
 * Starts the stand-in server with the plug-in for each test; Steve plays.
 */
abstract class PluginTest {
    @TempDir
    File folder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    StubServer server;

    @BeforeEach
    void startServer() {
        server = new StubServer(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /**
     * Steve joins and opens the main menu.
     */
    void openMainMenu() {
        run("join Steve", "Steve /lpgui");
    }

    /**
     * Steve opens the default group's permissions.
     */
    void openDefaultGroup() {
        openMainMenu();
        click("default");
    }

    /**
     * Steve adds essentials.fly to the default group and opens its edit menu.
     */
    void editEssentialsFly() {
        openDefaultGroup();
        click("+ Add Permission");
        answer("essentials.fly");
        rightClick("essentials.fly");
    }

    /**
     * Everything the server has printed so far.
     */
    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    Inventory shown() {
        return server.getPlayer("Steve").getOpenInventory();
    }

    ItemStack item(String name) {
        return shown().getItem(slotOf(name));
    }

    int slotOf(String name) {
        Inventory inventory = shown();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getItemMeta().getDisplayName().equals(name)) {
                return slot;
            }
        }
        return fail("\"" + name + "\" is not shown in " + inventory.getTitle());
    }

    void click(String name) {
        run("click Steve " + slotOf(name));
    }

    void rightClick(String name) {
        run("click Steve " + slotOf(name) + " right");
    }

    /**
     * Types into the open anvil and takes its output.
     */
    void answer(String text) {
        run("type Steve " + text, "click Steve 2");
    }

    Group group(String name) {
        return LuckPermsProvider.get().getGroupManager().getGroup(name);
    }
}
