/*
 * Shows one player's permission nodes as a paged 54-slot chest menu and lets the viewer flip a
 * node's value with a left click. The constructor copies the user's nodes from the LuckPerms user
 * manager into a list and registers the object as a Bukkit listener. open draws page 0, and later
 * redraws come from paging or from a toggle, which saves the user and reloads the list. Clicks
 * count only on the inventory drawn last and are told apart by the clicked item's display name.
 * Closing that inventory unregisters both handlers.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;

import java.util.ArrayList;
import java.util.List;

import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PlayerPermissionMenu implements Listener {
    private final Player player;
    private final OfflinePlayer targetPlayer;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final User user;
    private Inventory inventory;
    /**
     * Zero-based page index. The click handler multiplies it by itemsPerPage to turn a slot back
     * into a list index.
     */
    private int currentPage = 0;
    /**
     * 45 entries fill slots 0 to 44, which leaves the bottom row of the 54-slot inventory for the
     * control items.
     */
    private final int itemsPerPage = 45;

    /**
     * Snapshot of the user's nodes, in the order the user returned them. It is empty when the user
     * is not loaded, and toggling replaces it with a fresh copy.
     */
    private List<Node> permissions;

    public PlayerPermissionMenu(Player player, OfflinePlayer targetPlayer) {
        this.player = player;
        this.targetPlayer = targetPlayer;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        // The user manager returns only users LuckPerms holds in memory. An unloaded target gives
        // null, so the menu shows no nodes and togglePermission does nothing.
        this.user = plugin.getLuckPerms().getUserManager().getUser(targetPlayer.getUniqueId());

        this.permissions = user != null ? new ArrayList<>(user.getNodes()) : new ArrayList<>();

        // Each instance registers itself, and onInventoryClose removes the registration again.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    private void openPage(int page) {
        this.currentPage = page;

        String title = plugin.getConfig().getString("gui.title.player_permissions", "Permissions of %player%")
            .replace("%player%", targetPlayer.getName() != null ? targetPlayer.getName() : "Unknown");

        // A new inventory is built on every draw. The field is set before openInventory, so the
        // close event Bukkit raises for the replaced page does not match it, and paging keeps the
        // listener alive.
        inventory = guiBuilder.createInventory(title, 54);

        // With 46 nodes, page 1 gives startIndex 45 and endIndex 46, so a single item lands in
        // slot 0.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, permissions.size());

        for (int i = startIndex; i < endIndex; i++) {
            Node node = permissions.get(i);
            // Nodes of other types are skipped, and the slot they would take stays empty.
            if (node instanceof PermissionNode) {
                PermissionNode permNode = (PermissionNode) node;
                String permission = permNode.getPermission();
                boolean enabled = node.getValue();
                boolean temporary = node.hasExpiry();

                Material material;
                List<String> lore = new ArrayList<>();
                // An expiry outranks the value, so a temporary node that is disabled still gets
                // the temporary item.
                if (temporary) {
                    material = Material.getMaterial(plugin.getConfig().getString("gui.items.temporary", "CLOCK"));
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: temporary"));
                } else if (enabled) {
                    material = Material.getMaterial(plugin.getConfig().getString("gui.items.enabled", "LIME_DYE"));
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: enabled"));
                } else {
                    material = Material.getMaterial(plugin.getConfig().getString("gui.items.disabled", "GRAY_DYE"));
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: disabled"));
                }
                lore.add(plugin.getConfig().getString("gui.lore.permission_context", "Context: global"));
                lore.add(plugin.getConfig().getString("gui.lore.permission_expiry", "Expiry: never"));
                lore.add("");
                lore.add("Left-click to toggle");
                lore.add("Right-click for options");

                ItemStack item = guiBuilder.createItem(material, permission, lore);
                inventory.setItem(i - startIndex, item);
            }
        }

        ItemStack search = guiBuilder.createItem("search", "Search", null);
        inventory.setItem(46, search);

        ItemStack addPermission = guiBuilder.createItem("add_permission", "+ Add Permission", null);
        inventory.setItem(47, addPermission);

        ItemStack back = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, back);

        // The page count is rounded up: 46 nodes give 2 pages, and 0 nodes give 0.
        guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) permissions.size() / itemsPerPage),
            this::previousPage, this::nextPage);

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Events from any other inventory, including other open menus, are ignored here.
        if (!event.getInventory().equals(inventory)) {
            return;
        }

        // Cancelled before anything else so the viewer can never take or move a menu item.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }

        // From here the action is chosen by the label alone. The control items and permission
        // items share this one namespace.
        String displayName = clickedItem.getItemMeta().getDisplayName();

        if (displayName.equals("Back")) {
            new PlayerMenu(player).open();
        } else if (displayName.equals("Search")) {
            player.sendMessage("Search not yet implemented for player permissions.");
        } else if (displayName.equals("+ Add Permission")) {
            player.sendMessage("Add permission not yet implemented for players.");
        } else if (displayName.equals("Previous Page")) {
            previousPage();
        } else if (displayName.equals("Next Page")) {
            nextPage();
        } else {
            // The node whose permission string equals the label and that is drawn in the clicked
            // slot is the one toggled.
            for (Node node : permissions) {
                // On page 1, a click on slot 2 matches only the node at list index 47 (1 × 45 +
                // 2). indexOf finds the first equal node in the list.
                if (node instanceof PermissionNode) {
                    PermissionNode permNode = (PermissionNode) node;
                    if (permNode.getPermission().equals(displayName)
                            && permissions.indexOf(node) == currentPage * itemsPerPage + event.getRawSlot()) {
                        if (event.isLeftClick()) {
                            togglePermission(node);
                        } else if (event.isRightClick()) {
                            player.sendMessage("Permission options not yet implemented for players.");
                        }
                        break;
                    }
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(inventory)) {
            // Both handler lists drop this instance so that a closed menu stops reacting. A menu
            // opened afterwards registers its own instance.
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void previousPage() {
        // Page 0 is the lower bound, and a click there does nothing.
        if (currentPage > 0) {
            openPage(currentPage - 1);
        }
    }

    private void nextPage() {
        // With 0 nodes maxPages is 0, so the check 0 < -1 fails and nothing opens.
        int maxPages = (int) Math.ceil((double) permissions.size() / itemsPerPage);
        if (currentPage < maxPages - 1) {
            openPage(currentPage + 1);
        }
    }

    private void togglePermission(Node node) {
        if (node instanceof PermissionNode && user != null) {
            PermissionNode permNode = (PermissionNode) node;
            // The new value is the opposite of the stored one, and it is computed before the
            // stored node is removed.
            boolean newValue = !node.getValue();

            // The old node is removed exactly as stored, with its contexts and expiry. The
            // replacement keeps them and carries the flipped value.
            user.data().remove(node);
            user.data().add(permNode.toBuilder().value(newValue).build());

            try {
                // Persists the changed user, and the following steps run only if this call does
                // not throw.
                plugin.getLuckPerms().getUserManager().saveUser(user);
                plugin.logAction("Toggled permission '" + permNode.getPermission() +
                    "' for player '" + targetPlayer.getName() + "' to " + newValue);

                player.sendMessage(plugin.getConfig().getString("messages.permission_toggled")
                    .replace("%permission%", permNode.getPermission())
                    .replace("%group%", targetPlayer.getName()));

                // Reloads the list from the user so the redraw shows the new node in place of the
                // old one.
                permissions = new ArrayList<>(user.getNodes());
                openPage(currentPage);
            } catch (Exception e) {
                // Any exception in the save, the log or the message ends here. The in-memory
                // change made above is not rolled back.
                player.sendMessage("Error toggling permission.");
            }
        }
    }
}
