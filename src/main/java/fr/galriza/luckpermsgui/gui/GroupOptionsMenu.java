package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;
import fr.galriza.luckpermsguiplus.shaded.anvilgui.AnvilGUI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * GroupOptionsMenu class representing the group options menu in the GUI
 *
 * Each instance registers itself as a Bukkit listener in the constructor and only unregisters
 * on Back or when its own inventory closes, so every open menu adds one more listener that
 * sees every click on the server.
 */
public class GroupOptionsMenu implements Listener {
    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final Group group;
    private final MainMenu mainMenu;
    private Inventory inventory;

    /**
     * Constructor for the GroupOptionsMenu class
     * 
     * @param player The player viewing the menu
     * @param group The group being managed
     * @param mainMenu Reference to the main menu for navigation
     */
    public GroupOptionsMenu(Player player, Group group, MainMenu mainMenu) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        this.group = group;
        this.mainMenu = mainMenu;

        // Register events
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Open the group options menu
     */
    public void open() {
        // Create the inventory
        String title = plugin.getConfig().getString("gui.title.group_options", "Group Options: %group%")
            .replace("%group%", group.getName());
        // 27 slots make three rows of nine; the buttons below fill slots 10 to 17, the middle row
        // apart from its first slot.
        inventory = guiBuilder.createInventory(title, 27);

        // Get current prefix, suffix, display name, and icon
        String currentPrefix = getCurrentPrefix();
        // Each getter returns an empty string when the group has no matching node, which the lore
        // below shows as "None" or "Default".
        String currentSuffix = getCurrentSuffix();
        String currentDisplayName = getCurrentDisplayName();
        String currentIcon = getCurrentIcon();

        // Add duplicate item
        ItemStack duplicateItem = guiBuilder.createItem("duplicate_group", "Duplicate Group", 
            Arrays.asList("Create a copy of this group"));
        inventory.setItem(10, duplicateItem);

        // Add delete item
        ItemStack deleteItem = guiBuilder.createItem("delete_group", "Delete Group", 
            Arrays.asList("Permanently delete this group"));
        inventory.setItem(11, deleteItem);

        // Add rename item
        ItemStack renameItem = guiBuilder.createItem("rename_group", "Rename Group", 
            Arrays.asList("Change the name of this group"));
        inventory.setItem(12, renameItem);

        // Add edit prefix item
        List<String> prefixLore = Arrays.asList(
            "Set or remove group prefix",
            currentPrefix.isEmpty() ? "Current: None" : "Current: " + currentPrefix
        );
        ItemStack prefixItem = guiBuilder.createItem("edit_prefix", "Edit Prefix", prefixLore);
        inventory.setItem(13, prefixItem);

        // Add edit suffix item
        List<String> suffixLore = Arrays.asList(
            "Set or remove group suffix",
            currentSuffix.isEmpty() ? "Current: None" : "Current: " + currentSuffix
        );
        ItemStack suffixItem = guiBuilder.createItem("edit_suffix", "Edit Suffix", suffixLore);
        inventory.setItem(14, suffixItem);

        // Add edit display name item
        List<String> displayNameLore = Arrays.asList(
            "Set or remove group display name",
            currentDisplayName.isEmpty() ? "Current: None" : "Current: " + currentDisplayName
        );
        ItemStack displayNameItem = guiBuilder.createItem("edit_display_name", "Edit Display Name", displayNameLore);
        inventory.setItem(15, displayNameItem);

        // Add edit icon item
        List<String> iconLore = Arrays.asList(
            "Set custom group icon",
            currentIcon.isEmpty() ? "Current: Default" : "Current: " + currentIcon
        );
        ItemStack iconItem = guiBuilder.createItem("edit_icon", "Edit Icon", iconLore);
        inventory.setItem(16, iconItem);

        // Add back item
        ItemStack backItem = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(17, backItem);

        // Open the inventory
        player.openInventory(inventory);
    }

    /**
     * Handle inventory click event
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if this is our inventory
        if (!event.getInventory().equals(inventory)) {
            // Every registered menu receives every click on the server, so only clicks in the
            // inventory built by this instance are handled.
            return;
        }

        // Cancel the event
        event.setCancelled(true);

        // Get the clicked item
        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots give null or an item without meta. The branches below dispatch on the item's
        // display name, so the labels passed to createItem in open() must stay exactly equal to
        // these strings.
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }

        // Get the display name of the clicked item
        String displayName = clickedItem.getItemMeta().getDisplayName();

        // Handle the clicked item
        if (displayName.equals("Back")) {
            // Unregister events
            InventoryClickEvent.getHandlerList().unregister(this);
            // Both handlers are dropped so this instance stops receiving events once the player
            // leaves it; the close handler below does the same when the inventory closes.
            InventoryCloseEvent.getHandlerList().unregister(this);

            // Open the main menu
            new MainMenu(player).open();
        } else if (displayName.equals("Duplicate Group")) {
            // Close the inventory
            player.closeInventory();

            // Duplicate group
            duplicateGroup();
        } else if (displayName.equals("Delete Group")) {
            // Delete group
            deleteGroup();
        } else if (displayName.equals("Rename Group")) {
            // Close the inventory
            player.closeInventory();

            // Rename group
            renameGroup();
        } else if (displayName.equals("Edit Prefix")) {
            // Close the inventory
            player.closeInventory();

            // Edit prefix
            editPrefix();
        } else if (displayName.equals("Edit Suffix")) {
            // Close the inventory
            player.closeInventory();

            // Edit suffix
            editSuffix();
        } else if (displayName.equals("Edit Display Name")) {
            // Close the inventory
            player.closeInventory();

            // Edit display name
            editDisplayName();
        } else if (displayName.equals("Edit Icon")) {
            // Close the inventory
            player.closeInventory();

            // Edit icon
            editIcon();
        }
    }

    /**
     * Handle inventory close event
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Check if this is our inventory
        if (event.getInventory().equals(inventory)) {
            // Unregister events
            InventoryClickEvent.getHandlerList().unregister(this);
            // Opening an anvil or another menu also closes this inventory, so the handlers are
            // dropped on every navigation path that starts with closeInventory.
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    /**
     * Duplicate group
     */
    private void duplicateGroup() {
        // Create an anvil GUI to get the new group name
        AnvilGUI.Builder anvilBuilder = new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Clicks on the anvil's input slots are ignored; returning no actions keeps the
                // anvil open so the player can keep typing.
                if (slot != AnvilGUI.Slot.OUTPUT) {
                    return Collections.emptyList();
                }

                // Empty text changes nothing and just reopens this menu.
                String newName = stateSnapshot.getText();
                if (!newName.isEmpty()) {
                    // Create a new group
                    try {
                        // The creation is waited for, then the group is looked up again by name;
                        // when that lookup yields null, no message is sent, no menu is reopened,
                        // and the anvil simply closes.
                        plugin.getLuckPerms().getGroupManager().createAndLoadGroup(newName).join();
                        Group newGroup = plugin.getLuckPerms().getGroupManager().getGroup(newName);

                        if (newGroup != null) {
                            // Copy nodes from the original group to the new group
                            for (Node node : group.getNodes()) {
                                // Every node is copied, including the prefix, suffix, display name
                                // and icon nodes, so the copy shows the same values as the
                                // original. The options menu reopened afterwards is for the
                                // original group, not the copy.
                                newGroup.data().add(node);
                            }

                            // Save the group
                            plugin.getLuckPerms().getGroupManager().saveGroup(newGroup);

                            // Log the action
                            plugin.logAction("Duplicated group '" + group.getName() + "' to '" + newName + "'");

                            // Send a message to the player
                            stateSnapshot.getPlayer().sendMessage("Group duplicated successfully.");

                            // Refresh the cache
                            plugin.getCacheManager().refreshCache();

                            // Open the group options menu
                            new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                        }
                    } catch (Exception e) {
                        // Send a message to the player
                        stateSnapshot.getPlayer().sendMessage("Error duplicating group.");

                        // Open the group options menu
                        new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                    }
                } else {
                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                }

                // Every click on the output slot ends by closing the anvil, whichever branch ran
                // above.
                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter new group name")
            .itemLeft(new ItemStack(Material.PAPER))
            .title("Enter new group name")
            .plugin(plugin);

        // Open the anvil GUI
        anvilBuilder.open(player);
    }

    /**
     * Delete group
     */
    private void deleteGroup() {
        // The group named exactly "default" (case-sensitive) is never deleted. This path does not
        // close the inventory first: success opens the main menu, and refusal leaves this menu
        // open with only a chat message.
        if (!group.getName().equals("default")) {
            // Remove all nodes from the group
            group.getNodes().forEach(node -> group.data().remove(node));

            // Delete the group
            plugin.getLuckPerms().getGroupManager().deleteGroup(group);

            // Log the action
            plugin.logAction("Deleted group '" + group.getName() + "'");

            // Send a message to the player
            player.sendMessage("Group deleted successfully.");

            // Refresh the cache
            plugin.getCacheManager().refreshCache();

            // Open the main menu
            new MainMenu(player).open();
        } else {
            // Send a message to the player
            player.sendMessage("Cannot delete default group.");
        }
    }

    /**
     * Rename group
     */
    private void renameGroup() {
        // Create an anvil GUI to get the new group name
        AnvilGUI.Builder anvilBuilder = new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Clicks on the anvil's input slots are ignored and keep the anvil open.
                if (slot != AnvilGUI.Slot.OUTPUT) {
                    return Collections.emptyList();
                }

                String newName = stateSnapshot.getText();
                if (!newName.isEmpty()) {
                    // Create a new group with the same permissions
                    try {
                        // A rename is done as create, copy, then delete; the nodes are saved on
                        // the new group before the original is removed, so a failure while
                        // deleting still leaves the copy in place. The creation is waited for
                        // before the new group is looked up.
                        plugin.getLuckPerms().getGroupManager().createAndLoadGroup(newName).join();
                        Group newGroup = plugin.getLuckPerms().getGroupManager().getGroup(newName);

                        // When "default" is renamed, its nodes are copied but the group itself
                        // stays, so the result is a second group rather than a move. On success
                        // the main menu opens instead of this one, because the original group may
                        // no longer exist.
                        if (newGroup != null) {
                            // Copy nodes from the original group to the new group
                            for (Node node : group.getNodes()) {
                                newGroup.data().add(node);
                            }

                            // Save the new group
                            plugin.getLuckPerms().getGroupManager().saveGroup(newGroup);

                            // Delete the old group (except default, and unless the new name
                            // is the same group's, as names are not case-sensitive)
                            if (!group.getName().equals("default") && !newGroup.getName().equals(group.getName())) {
                                // Remove all nodes from the group
                                group.getNodes().forEach(node -> group.data().remove(node));

                                // Delete the group
                                plugin.getLuckPerms().getGroupManager().deleteGroup(group);
                            }

                            // Log the action
                            plugin.logAction("Renamed group '" + group.getName() + "' to '" + newName + "'");

                            // Send a message to the player
                            stateSnapshot.getPlayer().sendMessage("Group renamed successfully.");

                            // Refresh the cache
                            plugin.getCacheManager().refreshCache();

                            // Open the main menu
                            new MainMenu(stateSnapshot.getPlayer()).open();
                        }
                    } catch (Exception e) {
                        // Send a message to the player
                        stateSnapshot.getPlayer().sendMessage("Error renaming group.");

                        // Open the group options menu
                        new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                    }
                } else {
                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                }

                // Every output click closes the anvil, whichever branch ran above.
                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter new group name")
            .itemLeft(new ItemStack(Material.PAPER))
            .title("Enter new group name")
            .plugin(plugin);

        // Open the anvil GUI
        anvilBuilder.open(player);
    }

    /**
     * Edit prefix
     */
    private void editPrefix() {
        // Create an anvil GUI to get the new prefix
        AnvilGUI.Builder anvilBuilder = new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Input-slot clicks are ignored and keep the anvil open.
                if (slot != AnvilGUI.Slot.OUTPUT) {
                    return Collections.emptyList();
                }

                String prefix = stateSnapshot.getText();

                // All prefix nodes are removed whatever their weight, then at most one is added at
                // weight 100. For example, "[VIP]" is stored as "prefix.100.[VIP]", and empty text
                // leaves the group with no prefix.
                try {
                    // Remove existing prefix nodes
                    for (Node node : group.getNodes()) {
                        if (node.getKey().startsWith("prefix.")) {
                            group.data().remove(node);
                        }
                    }

                    // Add new prefix if not empty
                    if (!prefix.isEmpty()) {
                        group.data().add(Node.builder("prefix.100." + prefix).build());
                    }

                    // Save the group
                    plugin.getLuckPerms().getGroupManager().saveGroup(group);

                    // Log the action
                    plugin.logAction("Set prefix for group '" + group.getName() + "' to '" + prefix + "'");

                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Group prefix updated successfully.");

                    // Refresh the cache
                    plugin.getCacheManager().refreshCache();

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                } catch (Exception e) {
                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Error updating prefix.");

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                }

                // Every output click closes the anvil; both outcomes reopen a fresh options menu,
                // which registers a new listener.
                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter prefix (leave empty to remove)")
            .itemLeft(new ItemStack(Material.PAPER))
            .title("Edit Group Prefix")
            .plugin(plugin);

        // Open the anvil GUI
        anvilBuilder.open(player);
    }

    /**
     * Edit suffix
     */
    private void editSuffix() {
        // Create an anvil GUI to get the new suffix
        AnvilGUI.Builder anvilBuilder = new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Input-slot clicks are ignored and keep the anvil open.
                if (slot != AnvilGUI.Slot.OUTPUT) {
                    return Collections.emptyList();
                }

                String suffix = stateSnapshot.getText();

                // This follows the same rule as prefixes: every suffix node is removed and at most
                // one is added at weight 100. For example, "+" becomes "suffix.100.+", and empty
                // text removes the suffix.
                try {
                    // Remove existing suffix nodes
                    for (Node node : group.getNodes()) {
                        if (node.getKey().startsWith("suffix.")) {
                            group.data().remove(node);
                        }
                    }

                    // Add new suffix if not empty
                    if (!suffix.isEmpty()) {
                        group.data().add(Node.builder("suffix.100." + suffix).build());
                    }

                    // Save the group
                    plugin.getLuckPerms().getGroupManager().saveGroup(group);

                    // Log the action
                    plugin.logAction("Set suffix for group '" + group.getName() + "' to '" + suffix + "'");

                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Group suffix updated successfully.");

                    // Refresh the cache
                    plugin.getCacheManager().refreshCache();

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                } catch (Exception e) {
                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Error updating suffix.");

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                }

                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter suffix (leave empty to remove)")
            .itemLeft(new ItemStack(Material.PAPER))
            .title("Edit Group Suffix")
            .plugin(plugin);

        // Open the anvil GUI
        anvilBuilder.open(player);
    }

    /**
     * Edit display name
     */
    private void editDisplayName() {
        // Create an anvil GUI to get the new display name
        AnvilGUI.Builder anvilBuilder = new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Input-slot clicks are ignored and keep the anvil open.
                if (slot != AnvilGUI.Slot.OUTPUT) {
                    return Collections.emptyList();
                }

                String displayName = stateSnapshot.getText();

                // The display name key has no weight part. For example, "Admins" becomes
                // "displayname.Admins", and empty text removes it.
                try {
                    // Remove existing display name nodes
                    for (Node node : group.getNodes()) {
                        if (node.getKey().startsWith("displayname.")) {
                            group.data().remove(node);
                        }
                    }

                    // Add new display name if not empty
                    if (!displayName.isEmpty()) {
                        group.data().add(Node.builder("displayname." + displayName).build());
                    }

                    // Save the group
                    plugin.getLuckPerms().getGroupManager().saveGroup(group);

                    // Log the action
                    plugin.logAction("Set display name for group '" + group.getName() + "' to '" + displayName + "'");

                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Group display name updated successfully.");

                    // Refresh the cache
                    plugin.getCacheManager().refreshCache();

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                } catch (Exception e) {
                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Error updating display name.");

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                }

                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter display name (leave empty to remove)")
            .itemLeft(new ItemStack(Material.PAPER))
            .title("Edit Group Display Name")
            .plugin(plugin);

        // Open the anvil GUI
        anvilBuilder.open(player);
    }

    /**
     * Edit icon
     */
    private void editIcon() {
        // Create an anvil GUI to get the new icon name
        AnvilGUI.Builder anvilBuilder = new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Input-slot clicks are ignored and keep the anvil open.
                if (slot != AnvilGUI.Slot.OUTPUT) {
                    return Collections.emptyList();
                }

                // The text is upper-cased to match Material constant names. For example,
                // "diamond_sword" becomes "DIAMOND_SWORD", and that upper-cased form is also what
                // is stored in the node.
                String iconName = stateSnapshot.getText().toUpperCase();

                try {
                    // Try to get the material
                    Material material = Material.getMaterial(iconName);

                    // Unknown names, including empty text, produce no Material, so the old icon is
                    // kept and there is no way to clear it from here.
                    if (material != null) {
                        // Remove existing icon nodes
                        for (Node node : group.getNodes()) {
                            if (node.getKey().startsWith("luckpermsgui.icon.")) {
                                group.data().remove(node);
                            }
                        }

                        // Add new icon node
                        group.data().add(Node.builder("luckpermsgui.icon." + iconName).build());

                        // Save the group
                        plugin.getLuckPerms().getGroupManager().saveGroup(group);

                        // Log the action
                        plugin.logAction("Set icon for group '" + group.getName() + "' to '" + iconName + "'");

                        // Send a message to the player
                        stateSnapshot.getPlayer().sendMessage("Group icon updated successfully.");

                        // Refresh the cache
                        plugin.getCacheManager().refreshCache();

                        // Open the group options menu
                        new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                    } else {
                        // Send a message to the player
                        stateSnapshot.getPlayer().sendMessage("Invalid material name. Please enter a valid Minecraft material (e.g. DIAMOND_SWORD, GRASS_BLOCK)");

                        // Open the group options menu
                        new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                    }
                } catch (Exception e) {
                    // Send a message to the player
                    stateSnapshot.getPlayer().sendMessage("Error updating icon.");

                    // Open the group options menu
                    new GroupOptionsMenu(stateSnapshot.getPlayer(), group, mainMenu).open();
                }

                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter material name (e.g. DIAMOND_SWORD)")
            .itemLeft(new ItemStack(Material.ITEM_FRAME))
            .title("Edit Group Icon")
            .plugin(plugin);

        // Open the anvil GUI
        anvilBuilder.open(player);
    }

    /**
     * Gets the current prefix of the group
     * 
     * @return The current prefix, or an empty string if none
     */
    private String getCurrentPrefix() {
        // The first matching node wins, so when several prefix nodes exist, the result depends on
        // the iteration order of getNodes().
        for (Node node : group.getNodes()) {
            if (node.getKey().startsWith("prefix.")) {
                // The limit of 3 keeps dots inside the value. For example, "prefix.100.a.b" splits
                // into "prefix", "100" and "a.b", and this returns "a.b".
                String[] parts = node.getKey().split("\\.", 3);
                if (parts.length >= 3) {
                    return parts[2];
                }
            }
        }
        return "";
    }

    /**
     * Gets the current suffix of the group
     * 
     * @return The current suffix, or an empty string if none
     */
    private String getCurrentSuffix() {
        for (Node node : group.getNodes()) {
            if (node.getKey().startsWith("suffix.")) {
                // The limit of 3 keeps dots in the value. For example, "suffix.100.x.y" returns
                // "x.y".
                String[] parts = node.getKey().split("\\.", 3);
                if (parts.length >= 3) {
                    return parts[2];
                }
            }
        }
        return "";
    }

    /**
     * Gets the current display name of the group
     * 
     * @return The current display name, or an empty string if none
     */
    private String getCurrentDisplayName() {
        for (Node node : group.getNodes()) {
            if (node.getKey().startsWith("displayname.")) {
                // The display name key has only one dot before the value, so the limit is 2. For
                // example, "displayname.Mod.Team" returns "Mod.Team".
                String[] parts = node.getKey().split("\\.", 2);
                if (parts.length >= 2) {
                    return parts[1];
                }
            }
        }
        return "";
    }

    /**
     * Gets the current icon of the group
     * 
     * @return The current icon, or an empty string if none
     */
    private String getCurrentIcon() {
        for (Node node : group.getNodes()) {
            if (node.getKey().startsWith("luckpermsgui.icon.")) {
                // "luckpermsgui.icon.STONE" splits into "luckpermsgui", "icon" and "STONE", so
                // this returns "STONE".
                String[] parts = node.getKey().split("\\.", 3);
                if (parts.length >= 3) {
                    return parts[2];
                }
            }
        }
        return "";
    }
}
