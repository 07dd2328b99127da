package fr.galriza.luckpermsgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;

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

    List<String> lore(String name) {
        return item(name).getItemMeta().getLore();
    }

    /**
     * The name of the item in a slot of the open inventory, or null.
     */
    String nameAt(int slot) {
        ItemStack item = shown().getItem(slot);
        return item != null ? item.getItemMeta().getDisplayName() : null;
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

    /**
     * Creates a group outside the menus, with permissions given as node keys.
     */
    Group createGroup(String name, String... keys) {
        Group group = LuckPermsProvider.get().getGroupManager().createAndLoadGroup(name).join();
        for (String key : keys) {
            group.data().add(Node.builder(key).build());
        }
        return group;
    }

    /**
     * Lets the cache refresh timer run once, at the default 30 seconds.
     */
    void refreshCache() {
        server.tick(600);
    }

    /**
     * The group's only node.
     */
    Node onlyNode(String group) {
        List<Node> nodes = List.copyOf(group(group).getNodes());
        assertEquals(1, nodes.size());
        return nodes.get(0);
    }
}
