/*
 * Shows one LuckPerms group's permission nodes as a paged 54-slot chest menu and turns clicks into
 * edits. The constructor copies the group's nodes from the plugin's cache and registers the menu
 * as an event listener. openPage then draws up to 45 nodes plus control buttons, and
 * onInventoryClick matches the clicked item's display name against the button labels or against a
 * node on the current page. Toggles and additions change the group's node data, save the group,
 * refresh the cache and redraw. The listener unregisters itself once the inventory it last drew is
 * closed.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;
import fr.galriza.luckpermsguiplus.shaded.anvilgui.AnvilGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.luckperms.api.context.Context;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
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

public class GroupMenu implements Listener {

    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final Group group;
    private Inventory inventory;
    /**
     * Zero-based page index; openPage sets it, and both drawing and the click lookup use
     * currentPage * itemsPerPage as the list offset of slot 0.
     */
    private int currentPage = 0;
    /**
     * 45 fills the first five rows (slots 0 to 44) of the 54-slot inventory, leaving the bottom
     * row for the control and navigation items.
     */
    private final int itemsPerPage = 45;
    /**
     * The order of this list decides which slot shows which node; togglePermission replaces it
     * with a fresh copy after saving.
     */
    private List<Node> permissions;

    public GroupMenu(Player player, Group group) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        this.group = group;
        // Copied into a new list so the menu's ordering stays fixed while the page is open,
        // independent of later cache refreshes.
        this.permissions = new ArrayList<>(plugin.getCacheManager().getGroupPermissions(group.getName()));
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    private void openPage(int page) {
        this.currentPage = page;

        String title = plugin.getConfig().getString("gui.title.group", "Permissions of %group%")
                .replace("%group%", group.getName());
        // The field is reassigned before the new view opens, so a close event for the previous
        // page's inventory no longer equals it and does not unregister the listener.
        inventory = guiBuilder.createInventory(title, 54);

        // Example: with 100 nodes, page 2 gives startIndex 90 and endIndex min(135, 100) = 100, so
        // ten items land in slots 0 to 9; an empty list gives an empty range.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, permissions.size());

        // Populate permissions
        for (int i = startIndex; i < endIndex; i++) {
            Node node = permissions.get(i);
            // Only PermissionNode entries get an item; other node types are skipped but still hold
            // their list index, so their slot stays empty and slots stay aligned with indexes.
            if (node instanceof PermissionNode) {
                PermissionNode permNode = (PermissionNode) node;
                String permission = permNode.getPermission();
                boolean enabled = node.getValue();
                boolean temporary = node.hasExpiry();
                boolean inherited = false;

                Material material;
                List<String> lore = new ArrayList<>();

                // An expiring node is shown as temporary whatever its value; only non-expiring
                // nodes reach the split into enabled and disabled by value.
                if (temporary) {
                    material = Material
                            .getMaterial(plugin.getConfig().getString("gui.items.temporary", "CLOCK"));
                    // One configured line serves every state: its %status% placeholder is filled
                    // with the state word, and the state-specific default applies only when the
                    // key is absent.
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: temporary")
                            .replace("%status%", "temporary"));
                } else if (inherited) {
                    material = Material
                            .getMaterial(plugin.getConfig().getString("gui.items.inherited", "BOOK"));
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: inherited")
                            .replace("%status%", "inherited"));
                } else if (enabled) {
                    material = Material
                            .getMaterial(plugin.getConfig().getString("gui.items.enabled", "LIME_DYE"));
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: enabled")
                            .replace("%status%", "enabled"));
                } else {
                    material = Material
                            .getMaterial(plugin.getConfig().getString("gui.items.disabled", "GRAY_DYE"));
                    lore.add(plugin.getConfig().getString("gui.lore.permission_status", "Status: disabled")
                            .replace("%status%", "disabled"));
                }

                // Add context info
                String contextStr = "global";
                if (!node.getContexts().isEmpty()) {
                    // Contexts are shown through the set's own toString; nodes without contexts
                    // read as global.
                    contextStr = node.getContexts().toString();
                }
                // Get expiry info
                String expiryStr = "never";
                if (node.hasExpiry()) {
                    // Both values are whole seconds since the epoch; an expiry 3725 seconds ahead
                    // gives remaining 3725, formatted as "1h 2m 5s", while a time already passed
                    // shows as expired.
                    long expiryTime = node.getExpiry().getEpochSecond();
                    long currentTime = System.currentTimeMillis() / 1000;
                    long remaining = expiryTime - currentTime;

                    if (remaining > 0) {
                        expiryStr = formatDuration(remaining);
                    } else {
                        expiryStr = "expired";
                    }
                }

                lore.add(plugin.getConfig().getString("gui.lore.permission_context", "Context: %context%")
                        .replace("%context%", contextStr));
                lore.add(plugin.getConfig().getString("gui.lore.permission_expiry", "Expiry: %expiry%")
                        .replace("%expiry%", expiryStr));

                // Add interaction instructions
                lore.add("");
                lore.add("Left-click to toggle");
                lore.add("Right-click for options");
                lore.add("");
                lore.add("Right-click options:");
                lore.add("- Edit permission details");
                lore.add("- Set expiry time");
                lore.add("- Add context restrictions");
                lore.add("- Delete permission");

                ItemStack item = guiBuilder.createItem(material, permission, lore);
                // The slot is the offset within the page, so list index 92 on page 2 lands in slot
                // 2, which the click handler maps back with the same offset.
                inventory.setItem(i - startIndex, item);
            }
        }

        // Add control items
        ItemStack search = guiBuilder.createItem("search", "Search", null);
        // The click handler compares the clicked item's display name with these same label
        // strings, so a label changed here must be changed there too.
        inventory.setItem(46, search);

        ItemStack addPermission = guiBuilder.createItem("add_permission", "+ Add Permission", null);
        inventory.setItem(47, addPermission);

        ItemStack groupInfo = guiBuilder.createItem("group_info", "Get Group Info",
                Arrays.asList("Click to get detailed", "group information", "in chat"));
        inventory.setItem(48, groupInfo);

        ItemStack back = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, back);

        // Add navigation arrows
        guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) permissions.size() / itemsPerPage),
                this::previousPage, this::nextPage);

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getInventory is the top inventory of the view, so clicks in the player's own inventory
        // while the menu is shown also pass this check.
        if (!event.getInventory().equals(inventory)) {
            return;
        }

        // Cancelled before any other check, so nothing can be taken or moved in the menu, even on
        // empty slots or unmatched clicks.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots give null or an item without meta; both are ignored.
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }

        String displayName = clickedItem.getItemMeta().getDisplayName();

        // Handle control buttons
        if (displayName.equals("Back")) {
            new MainMenu(player).open();
            return;
        }

        if (displayName.equals("Search")) {
            new SearchTypeMenu(player, group).open();
            return;
        }

        if (displayName.equals("+ Add Permission")) {
            addPermission();
            return;
        }

        if (displayName.equals("Get Group Info")) {
            showGroupInfo();
            return;
        }

        if (displayName.equals("Previous Page")) {
            previousPage();
            return;
        }

        if (displayName.equals("Next Page")) {
            nextPage();
            return;
        }

        // Handle permission items: the node drawn in the clicked slot, as one key may be held in
        // several contexts
        for (Node node : permissions) {
            if (node instanceof PermissionNode) {
                PermissionNode permNode = (PermissionNode) node;
                // A node matches only if its key equals the item title and its list index equals
                // the page offset plus the raw slot; on page 1, raw slot 3 picks index 48.
                if (permNode.getPermission().equals(displayName)
                        && permissions.indexOf(node) == currentPage * itemsPerPage + event.getRawSlot()) {
                    if (event.isLeftClick()) {
                        // Left click: toggle enabled/disabled
                        togglePermission(node);
                    } else if (event.isRightClick()) {
                        // Right click: open permission menu for advanced editing
                        new PermissionMenu(player, group, node).open();
                    }
                    // Returning on the first match means at most one node is acted on per click.
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only the close of the inventory this menu last drew removes the listener; both handlers
        // are unregistered so the object stops receiving either event.
        if (event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void previousPage() {
        // Keeps openPage at page 0 or above; on the first page this call does nothing.
        if (currentPage > 0) {
            openPage(currentPage - 1);
        }
    }

    private void nextPage() {
        // With no nodes, maxPages is 0 and the check 0 < -1 fails, so no page is opened.
        int maxPages = (int) Math.ceil((double) permissions.size() / itemsPerPage);
        if (currentPage < maxPages - 1) {
            openPage(currentPage + 1);
        }
    }

    private void openSearch() {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    // Clicks on the anvil's input slots return no actions and leave it open; only
                    // the output slot submits the text.
                    if (slot != AnvilGUI.Slot.OUTPUT) {
                        return Collections.emptyList();
                    }

                    String query = stateSnapshot.getText();
                    // Blank text sends a message and reopens a new GroupMenu at page 0; other text
                    // is trimmed before it is passed to SearchMenu.
                    if (!query.trim().isEmpty()) {
                        new SearchMenu(stateSnapshot.getPlayer(), query.trim(), group).open();
                    } else {
                        stateSnapshot.getPlayer().sendMessage("Please enter a search query.");
                        new GroupMenu(stateSnapshot.getPlayer(), group).open();
                    }

                    // Every submission from the output slot closes the anvil, whichever menu it
                    // opened.
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("Enter search query...")
                .itemLeft(new ItemStack(Material.COMPASS))
                .title("Search Permissions in " + group.getName())
                .plugin(plugin)
                .open(player);
    }

    private void addPermission() {
        // Use AnvilGUI for text input
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    if (slot != AnvilGUI.Slot.OUTPUT) {
                        return Collections.emptyList();
                    }

                    String permission = stateSnapshot.getText();
                    // The text is trimmed for the check and again at each use, so leading or
                    // trailing spaces never reach the node key or the messages.
                    if (!permission.trim().isEmpty()) {
                        try {
                            // Builds a node for the key with no contexts and no expiry set; saving
                            // through the group manager makes the change persistent.
                            group.data().add(Node.builder(permission.trim()).build());
                            plugin.getLuckPerms().getGroupManager().saveGroup(group);
                            plugin.logAction("Added permission '" + permission.trim() + "' to group '" + group.getName() + "'");
                            stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.permission_added")
                                    .replace("%permission%", permission.trim())
                                    .replace("%group%", group.getName()));
                            // The cache is refreshed before the new GroupMenu is built, since its
                            // constructor reads the node list from the cache.
                            plugin.getCacheManager().refreshCache();
                            // The new menu reopens on this menu's current page rather than page 0.
                            new GroupMenu(stateSnapshot.getPlayer(), group).openPage(currentPage);
                        } catch (Exception e) {
                            // Any exception from building, saving or messaging is reported with
                            // the invalid-permission message, and no menu is reopened.
                            stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.invalid_permission"));
                        }
                    } else {
                        stateSnapshot.getPlayer().sendMessage("Please enter a permission.");
                        new GroupMenu(stateSnapshot.getPlayer(), group).open();
                    }

                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("Enter permission...")
                .itemLeft(new ItemStack(Material.WRITABLE_BOOK))
                .title("Add Permission to " + group.getName())
                .plugin(plugin)
                .open(player);
    }

    private void togglePermission(Node node) {
        if (node instanceof PermissionNode) {
            PermissionNode permNode = (PermissionNode) node;
            boolean newValue = !node.getValue();

            // Remove old node and add new one with toggled value
            group.data().remove(node);
            // The old node is removed before a node with the flipped value is added, so the group
            // never holds both values of the key at once. The new node keeps the old one's expiry
            // and contexts.
            group.data().add(permNode.toBuilder().value(newValue).build());

            try {
                plugin.getLuckPerms().getGroupManager().saveGroup(group);
                plugin.logAction("Toggled permission '" + permNode.getPermission() + "' in group '"
                        + group.getName() + "' to " + newValue);
                player.sendMessage(plugin.getConfig().getString("messages.permission_toggled")
                        .replace("%permission%", permNode.getPermission())
                        .replace("%group%", group.getName()));
                plugin.getCacheManager().refreshCache();
                // The list is reloaded after the cache refresh so the redraw shows the flipped
                // value; openPage reuses this object and its listener registration.
                this.permissions = new ArrayList<>(plugin.getCacheManager().getGroupPermissions(group.getName()));
                openPage(currentPage);
            } catch (Exception e) {
                player.sendMessage("Error toggling permission.");
            }
        }
    }

    private void showGroupInfo() {
        // Closing first lets the chat output be read; that close also unregisters this menu, since
        // it is the inventory last drawn.
        player.closeInventory();

        player.sendMessage("§6=== Group Information: " + group.getName() + " ===");
        player.sendMessage("§eName: §f" + group.getName());
        player.sendMessage("§eDisplay Name: §f" + (group.getDisplayName() != null ? group.getDisplayName() : "None"));
        // getWeight is an OptionalInt; a group without a weight shows None.
        player.sendMessage("§eWeight: §f" + (group.getWeight().isPresent() ? group.getWeight().getAsInt() : "None"));

        // Show inherited groups
        Set<InheritanceNode> inheritanceNodes = group.getNodes().stream()
                .filter(n -> n instanceof InheritanceNode)
                .map(n -> (InheritanceNode) n)
                .collect(Collectors.toSet());

        if (!inheritanceNodes.isEmpty()) {
            player.sendMessage("§eInherited Groups:");
            for (InheritanceNode inheritance : inheritanceNodes) {
                player.sendMessage("  §f- " + inheritance.getGroupName());
            }
        } else {
            player.sendMessage("§eInherited Groups: §fNone");
        }

        // Show permission count
        int totalPerms = permissions.size();
        int enabledPerms = (int) permissions.stream().filter(Node::getValue).count();
        int disabledPerms = totalPerms - enabledPerms;
        int tempPerms = (int) permissions.stream().filter(Node::hasExpiry).count();

        player.sendMessage("§ePermissions:");
        player.sendMessage("  §fTotal: " + totalPerms);
        player.sendMessage("  §fEnabled: " + enabledPerms);
        player.sendMessage("  §fDisabled: " + disabledPerms);
        player.sendMessage("  §fTemporary: " + tempPerms);

        // Show all permissions if any
        if (!permissions.isEmpty()) {
            player.sendMessage("§ePermission List:");
            for (Node node : permissions) {
                if (node instanceof PermissionNode) {
                    PermissionNode permNode = (PermissionNode) node;
                    String status = node.getValue() ? "§a+" : "§c-";
                    String temp = node.hasExpiry() ? " §e[TEMP]" : "";
                    player.sendMessage("  " + status + permNode.getPermission() + temp);
                }
            }
        }

        // Show permission contexts used
        Set<ImmutableContextSet> contextSets = group.getNodes().stream()
                .filter(n -> !n.getContexts().isEmpty())
                .map(n -> n.getContexts())
                .collect(Collectors.toSet());

        if (!contextSets.isEmpty()) {
            player.sendMessage("§ePermission Contexts Used:");
            for (ImmutableContextSet contextSet : contextSets) {
                for (Context context : contextSet) {
                    player.sendMessage("  §f" + context.getKey() + ": " + context.getValue());
                }
            }
        }

        player.sendMessage("§6=====================================");
    }

    private String formatDuration(long seconds) {
        // Non-positive input returns "expired", matching the caller's own check.
        if (seconds <= 0)
            return "expired";

        // Example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, "1d 1h 1m 1s"; zero
        // parts are left out, so 3600 gives "1h".
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0)
            sb.append(days).append("d ");
        if (hours > 0)
            sb.append(hours).append("h ");
        if (minutes > 0)
            sb.append(minutes).append("m ");
        if (secs > 0)
            sb.append(secs).append("s");

        // trim removes the trailing space left when the last non-zero part is not seconds.
        return sb.toString().trim();
    }
}
