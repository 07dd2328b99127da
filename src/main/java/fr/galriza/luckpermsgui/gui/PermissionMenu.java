/*
 * Edits one permission node of a group through a 27-slot menu: toggling its value, adding an
 * expiry, adding or managing contexts, and deleting it. open draws the buttons only when the node
 * is a PermissionNode, and onInventoryClick matches the clicked item's display name to call the
 * matching action. Each change removes the node from the group's data and, where needed, adds a
 * rebuilt copy. It then saves the group through LuckPerms, logs the action, messages the player
 * and refreshes the plugin cache before showing a menu again. Durations and contexts are entered
 * in anvil prompts, whose callbacks reopen a menu for the same node on bad input.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;
import fr.galriza.luckpermsguiplus.shaded.anvilgui.AnvilGUI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PermissionMenu implements Listener {

    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final Group group;
    /**
     * The node being edited. It is not final because toggleStatus swaps in the rebuilt node.
     */
    private Node node;
    /**
     * The menu currently shown; the click and close handlers act only on events for this
     * inventory.
     */
    private Inventory inventory;

    public PermissionMenu(Player player, Group group, Node node) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        this.group = group;
        this.node = node;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Builds a new inventory on each call, so toggleStatus can call it again to show the flipped
     * status.
     */
    public void open() {
        String title = plugin.getConfig().getString("gui.title.permission", "Edit Permission");
        inventory = guiBuilder.createInventory(title, 27);
        // Any other node type leaves the inventory empty, with no buttons to click.
        if (node instanceof PermissionNode) {
            PermissionNode permNode = (PermissionNode) node;
            String permission = permNode.getPermission();
            boolean enabled = node.getValue();
            // Material names come from config with defaults, and the wool colour follows the
            // node's current value.
            Material statusMat = enabled ? Material.getMaterial(plugin.getConfig().getString("gui.items.status_enabled", "GREEN_WOOL")) : Material.getMaterial(plugin.getConfig().getString("gui.items.status_disabled", "RED_WOOL"));
            List<String> statusLore = Arrays.asList("Click to toggle");
            // The label starts with "Status:" and ends with the current state, which is why the
            // click handler tests a prefix.
            ItemStack statusItem = guiBuilder.createItem(statusMat, "Status: " + (enabled ? "Enabled" : "Disabled"), statusLore);
            // Middle-row layout: status in 10, temporary in 11, contexts in 12, info in 13, delete
            // in 14 and back in 16.
            inventory.setItem(10, statusItem);
            // Affects only the info lore; the "Make Temporary" button is shown whether or not the
            // node already expires.
            boolean temporary = node.hasExpiry();
            Material tempMat = Material.getMaterial(plugin.getConfig().getString("gui.items.make_temporary_button", "CLOCK"));
            List<String> tempLore = Arrays.asList("Click to make temporary");
            ItemStack tempItem = guiBuilder.createItem(tempMat, "Make Temporary", tempLore);
            inventory.setItem(11, tempItem);
            Material contextMat = Material.getMaterial(plugin.getConfig().getString("gui.items.add_context_button", "GRASS_BLOCK"));
            List<String> contextLore = Arrays.asList("Left-click to add context", "Right-click to manage contexts");
            ItemStack contextItem = guiBuilder.createItem(contextMat, "Manage Contexts", contextLore);
            inventory.setItem(12, contextItem);
            Material deleteMat = Material.getMaterial(plugin.getConfig().getString("gui.items.delete_button", "BARRIER"));
            List<String> deleteLore = Arrays.asList("Click to delete permission");
            ItemStack deleteItem = guiBuilder.createItem(deleteMat, "Delete Permission", deleteLore);
            inventory.setItem(14, deleteItem);
            ItemStack backItem = guiBuilder.createItem("back", "Back", null);
            inventory.setItem(16, backItem);
            List<String> infoLore = Arrays.asList(
                    "Permission: " + permission,
                    "Group: " + group.getName(),
                    "Expiry: " + (temporary ? "Temporary" : "Never")
            );
            ItemStack infoItem = guiBuilder.createItem(Material.PAPER, "Permission Info", infoLore);
            inventory.setItem(13, infoItem);
        }
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Each instance listens to every inventory click, so events for other inventories are
        // ignored.
        if (!event.getInventory().equals(inventory)) return;
        // Cancelled so the menu items cannot be taken.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        String displayName = clickedItem.getItemMeta().getDisplayName();
        if (displayName.equals("Back")) {
            new GroupMenu(player, group).open();
            return;
        }
        // The prefix match covers both "Status: Enabled" and "Status: Disabled".
        if (displayName.startsWith("Status:")) {
            toggleStatus();
            return;
        }
        if (displayName.equals("Make Temporary")) {
            makeTemporary();
            return;
        }
        if (displayName.equals("Manage Contexts")) {
            // One button serves two actions: a left-click prompts for a new context, and a
            // right-click opens the context list.
            if (event.isLeftClick()) {
                addContext();
            } else if (event.isRightClick()) {
                manageContexts();
            }
            return;
        }
        if (displayName.equals("Delete Permission")) {
            deletePermission();
            return;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Unregisters this instance's handlers only when its own inventory closes.
        if (event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void toggleStatus() {
        if (node instanceof PermissionNode) {
            PermissionNode permNode = (PermissionNode) node;
            // The rebuilt node keeps the old node's expiry and contexts and flips only the value.
            boolean newValue = !node.getValue();
            // The old node is removed first and the rebuilt one added after, so the group holds
            // only the new value.
            group.data().remove(node);
            Node newNode = permNode.toBuilder().value(newValue).build();
            group.data().add(newNode);
            // Track the replacement node so the reopened menu reflects it
            node = newNode;
            try {
                // saveGroup writes the changed data back through LuckPerms. Its result is not
                // awaited, so only exceptions thrown by the call itself reach the catch.
                plugin.getLuckPerms().getGroupManager().saveGroup(group);
                plugin.logAction("Toggled permission '" + permNode.getPermission() + "' in group '" + group.getName() + "' to " + newValue);
                // This message has no default in the call, and %permission% and %group% are filled
                // in.
                player.sendMessage(plugin.getConfig().getString("messages.permission_toggled").replace("%permission%", permNode.getPermission()).replace("%group%", group.getName()));
                plugin.getCacheManager().refreshCache();
                // Re-renders this same instance so the status item shows the new value.
                open();
            } catch (Exception e) {
                player.sendMessage("Error toggling permission.");
            }
        }
    }

    /**
     * Prompts for a duration such as 2h and replaces the node with a copy that expires that many
     * seconds from now.
     */
    private void makeTemporary() {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    if (slot != AnvilGUI.Slot.OUTPUT) return Collections.emptyList();
                    String duration = stateSnapshot.getText();
                    if (!duration.trim().isEmpty()) {
                        try {
                            // parseDuration returns 0 for any format it rejects. The check below
                            // treats 0 and negative results alike as invalid, so "-5m", which
                            // gives -300, is rejected.
                            long seconds = parseDuration(duration.trim());
                            // On success the expiry is set in epoch seconds: the current
                            // milliseconds divided by 1000, plus the parsed seconds, so 30m adds
                            // 1800.
                            if (seconds > 0) {
                                group.data().remove(node);
                                // The rebuilt node keeps the permission, value and contexts and
                                // gains the expiry.
                                group.data().add(((PermissionNode) node).toBuilder()
                                        .expiry(System.currentTimeMillis() / 1000 + seconds)
                                        .build());
                                plugin.getLuckPerms().getGroupManager().saveGroup(group);
                                plugin.logAction("Made permission '" + ((PermissionNode) node).getPermission() + "' temporary in group '" + group.getName() + "'");
                                stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.permission_made_temporary", "Permission made temporary"));
                                plugin.getCacheManager().refreshCache();
                                // After a successful change, the group's menu is shown instead of
                                // this one.
                                new GroupMenu(stateSnapshot.getPlayer(), group).open();
                            } else {
                                stateSnapshot.getPlayer().sendMessage("Invalid duration format. Use: 1d, 2h, 30m, 45s");
                                // Bad input reopens a fresh PermissionMenu for the same node so
                                // the player can try again.
                                new PermissionMenu(stateSnapshot.getPlayer(), group, node).open();
                            }
                        } catch (Exception e) {
                            stateSnapshot.getPlayer().sendMessage("Error making permission temporary.");
                            new PermissionMenu(stateSnapshot.getPlayer(), group, node).open();
                        }
                    } else {
                        // A blank entry reopens the menu with no change.
                        new PermissionMenu(stateSnapshot.getPlayer(), group, node).open();
                    }
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("e.g. 1d, 2h, 30m, 45s")
                .itemLeft(new ItemStack(Material.CLOCK))
                .title("Enter Duration")
                .plugin(plugin)
                .open(player);
    }

    /**
     * Prompts for key=value and replaces the node with a copy that carries that context.
     */
    private void addContext() {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    if (slot != AnvilGUI.Slot.OUTPUT) return Collections.emptyList();
                    String context = stateSnapshot.getText();
                    if (!context.trim().isEmpty()) {
                        try {
                            // Splitting on "=": "world=nether" gives two parts and passes. "a=b=c"
                            // gives three parts, and "x=" gives one because trailing empty strings
                            // are dropped. "=x" has an empty key. All three are rejected.
                            String[] parts = context.trim().split("=");
                            if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                                group.data().remove(node);
                                // The rebuilt node keeps its expiry and earlier contexts and gains
                                // this key and value.
                                group.data().add(((PermissionNode) node).toBuilder()
                                        .withContext(parts[0].trim(), parts[1].trim())
                                        .build());
                                plugin.getLuckPerms().getGroupManager().saveGroup(group);
                                // The log records the raw entered text, not the trimmed key and
                                // value.
                                plugin.logAction("Added context '" + context + "' to permission '" + ((PermissionNode) node).getPermission() + "' in group '" + group.getName() + "'");
                                stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.context_added", "Context added"));
                                plugin.getCacheManager().refreshCache();
                                new GroupMenu(stateSnapshot.getPlayer(), group).open();
                            } else {
                                stateSnapshot.getPlayer().sendMessage("Invalid context format. Use key=value (e.g. world=nether)");
                                new PermissionMenu(stateSnapshot.getPlayer(), group, node).open();
                            }
                        } catch (Exception e) {
                            stateSnapshot.getPlayer().sendMessage("Error adding context.");
                            new PermissionMenu(stateSnapshot.getPlayer(), group, node).open();
                        }
                    } else {
                        new PermissionMenu(stateSnapshot.getPlayer(), group, node).open();
                    }
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("e.g. world=nether")
                .itemLeft(new ItemStack(Material.GRASS_BLOCK))
                .title("Enter Context")
                .plugin(plugin)
                .open(player);
    }

    /**
     * Reads the last character as the unit and the rest as a whole number. "2h" gives 2 * 3600 =
     * 7200 and "1d" gives 86400. An unknown unit, as in "90" where the unit is '0', returns 0, and
     * a number that fails to parse, as in "h", is caught and also returns 0.
     */
    private long parseDuration(String duration) {
        try {
            char unit = duration.charAt(duration.length() - 1);
            long value = Long.parseLong(duration.substring(0, duration.length() - 1));
            switch (unit) {
                case 'd': return value * 24 * 3600;
                case 'h': return value * 3600;
                case 'm': return value * 60;
                case 's': return value;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void manageContexts() {
        // Open a context management menu
        new ContextMenu(player, group, node).open();
    }

    /**
     * Removes the node, saves the group and returns to the group's menu. The node is cast to
     * PermissionNode for the log entry and the message.
     */
    private void deletePermission() {
        group.data().remove(node);
        try {
            plugin.getLuckPerms().getGroupManager().saveGroup(group);
            plugin.logAction("Removed permission '" + ((PermissionNode) node).getPermission() + "' from group '" + group.getName() + "'");
            // messages.permission_removed has no default in this call.
            player.sendMessage(plugin.getConfig().getString("messages.permission_removed").replace("%permission%", ((PermissionNode) node).getPermission()).replace("%group%", group.getName()));
            plugin.getCacheManager().refreshCache();
            new GroupMenu(player, group).open();
        } catch (Exception e) {
            player.sendMessage("Error removing permission.");
        }
    }
}
