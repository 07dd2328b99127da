// Stand-in for the Bukkit API (no Bukkit server can be had here): a player of the stand-in server,
// who prints what the plug-in shows and tells them.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final PrintStream out;
    private boolean online;
    private Inventory openInventory;

    public Player(String name, PrintStream out) {
        this.name = name;
        // The id an offline-mode server gives a name
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /**
     * The inventory this player looks at, or null.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /**
     * As on a server, the inventory open before is closed first, with its close event.
     */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        out.println("[" + name + "] sees \"" + inventory.getTitle() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                out.println("  " + slot + ": " + item);
            }
        }
    }

    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed != null) {
            openInventory = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        }
    }
}
