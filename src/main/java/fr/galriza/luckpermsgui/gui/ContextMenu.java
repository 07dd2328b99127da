/*
 * Shows the contexts of one permission node of a group in a 54-slot chest menu, 45 per page, with
 * add, back and page controls. Each instance registers itself as a Bukkit listener on construction
 * and unregisters on the close of its current inventory. Clicks are dispatched by item display
 * name. Left-click edits a context and right-click removes it, and adding or editing takes text
 * from an anvil input. Every change removes the node from the group, builds a replacement, adds it
 * back, saves, logs and refreshes the cache. After adding or editing, a fresh ContextMenu is
 * opened; after a removal, this menu redraws its current page.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;
import fr.galriza.luckpermsguiplus.shaded.anvilgui.AnvilGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.luckperms.api.context.MutableContextSet;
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

public class ContextMenu implements Listener {
    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final Group group;
    /**
     * Not final because each change swaps in the rebuilt node.
     */
    private Node node;
    private Inventory inventory;
    private int currentPage = 0;
    /**
     * Slots 0–44, the top five rows, hold contexts; the bottom row is left for the add, back and
     * navigation items.
     */
    private final int itemsPerPage = 45;
    /**
     * Each entry is a context key with all its values; page slots and click matching both index
     * into this list, so it must match the node.
     */
    private List<Map.Entry<String, Set<String>>> contexts;

    public ContextMenu(Player player, Group group, Node node) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        this.group = group;
        this.node = node;
        this.contexts = new ArrayList<>(node.getContexts().toMap().entrySet());
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    private void openPage(int page) {
        currentPage = page;
        String title = plugin.getConfig().getString("gui.title.contexts", "Manage Contexts");
        inventory = guiBuilder.createInventory(title, 54);

        // For example, page 1 with 50 contexts gives start 45 and end min(90, 50) = 50, filling
        // slots 0–4.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, contexts.size());

        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<String, Set<String>> context = contexts.get(i);
            String contextStr = context.getKey() + "=" + String.join(",", context.getValue());
            List<String> lore = Arrays.asList(
                    "Key: " + context.getKey(),
                    "Values: " + String.join(", ", context.getValue()),
                    "",
                    "Left-click to edit",
                    "Right-click to remove"
            );
            ItemStack item = guiBuilder.createItem("context", contextStr, lore);
            inventory.setItem(i - startIndex, item);
        }

        ItemStack addContext = guiBuilder.createItem("add_context", "+ Add Context", null);
        inventory.setItem(46, addContext);

        ItemStack back = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, back);

        // The page count is rounded up, so 50 contexts give ceil(50 / 45) = 2 pages and no
        // contexts give 0.
        guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) contexts.size() / itemsPerPage),
                this::previousPage, this::nextPage);

        // The field was reassigned before this call, so a close event for the previous page's
        // inventory does not match it and the listener stays registered across page changes.
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Every open ContextMenu has its own listener, so each one ignores clicks outside the
        // inventory it last built.
        if (!event.getInventory().equals(inventory)) return;

        // Cancelling keeps items from being taken or moved in the menu.
        event.setCancelled(true);
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        // Dispatch depends on the exact display names given to the items in openPage; the strings
        // here must stay in step with them.
        String displayName = clickedItem.getItemMeta().getDisplayName();

        if (displayName.equals("Back")) {
            new PermissionMenu(player, group, node).open();
        } else if (displayName.equals("+ Add Context")) {
            addContext();
        } else if (displayName.equals("Previous Page")) {
            previousPage();
        } else if (displayName.equals("Next Page")) {
            nextPage();
        } else {
            // A context item is found again by rebuilding the same key=values string used as its
            // name, and the first match wins.
            for (Map.Entry<String, Set<String>> context : contexts) {
                String contextStr = context.getKey() + "=" + String.join(",", context.getValue());
                if (contextStr.equals(displayName)) {
                    if (event.isLeftClick()) {
                        editContext(context);
                    } else if (event.isRightClick()) {
                        removeContext(context);
                    }
                    break;
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(inventory)) {
            // Both handlers are removed so a closed menu stops reacting; the ContextMenu opened
            // next registers its own instance.
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void previousPage() {
        if (currentPage > 0) {
            openPage(currentPage - 1);
        }
    }

    private void nextPage() {
        int maxPages = (int) Math.ceil((double) contexts.size() / itemsPerPage);
        // With zero pages, maxPages - 1 is -1, so nothing opens.
        if (currentPage < maxPages - 1) {
            openPage(currentPage + 1);
        }
    }

    private void addContext() {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    // Clicks on the input slots return no actions, which leaves the anvil open for
                    // more typing.
                    if (slot != AnvilGUI.Slot.OUTPUT) {
                        return Collections.emptyList();
                    }

                    String context = stateSnapshot.getText();
                    if (!context.trim().isEmpty()) {
                        try {
                            // For example, "world=nether" splits into two parts and is accepted.
                            // "a=b=c" gives three parts and "=x" has an empty key, so both are
                            // rejected. "x=" splits into just ["x"] and fails the length check.
                            String[] parts = context.trim().split("=");
                            if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                                // The node is replaced, not changed in place. It is removed, then
                                // added back as it was plus the typed context.
                                group.data().remove(node);
                                // withContext adds the pair to the node's existing contexts. The
                                // cast assumes the node is a PermissionNode.
                                node = ((PermissionNode) node).toBuilder()
                                        .withContext(parts[0].trim(), parts[1].trim())
                                        .build();
                                group.data().add(node);
                                // Persists the group after the swap so the new node is stored.
                                plugin.getLuckPerms().getGroupManager().saveGroup(group);
                                plugin.logAction("Added context '" + context + "' to permission '"
                                        + ((PermissionNode) node).getPermission() + "' in group '" + group.getName() + "'");
                                stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.context_added", "Context added"));
                                plugin.getCacheManager().refreshCache();
                                // The new menu reads its contexts from the rebuilt node, so the
                                // added pair is listed.
                                new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                            } else {
                                stateSnapshot.getPlayer().sendMessage("Invalid context format. Use key=value (e.g. world=nether)");
                                new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                            }
                        } catch (Exception e) {
                            stateSnapshot.getPlayer().sendMessage("Error adding context.");
                            new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                        }
                    } else {
                        new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                    }
                    // Every click on the output slot ends by closing the anvil, whichever branch
                    // ran above.
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("e.g. world=nether")
                .itemLeft(new ItemStack(Material.GRASS_BLOCK))
                .title("Add Context")
                .plugin(plugin)
                .open(player);
    }

    private void editContext(Map.Entry<String, Set<String>> context) {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    if (slot != AnvilGUI.Slot.OUTPUT) {
                        return Collections.emptyList();
                    }

                    String newContext = stateSnapshot.getText();
                    if (!newContext.trim().isEmpty()) {
                        try {
                            String[] parts = newContext.trim().split("=");
                            if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                                // Same replacement as when adding a context: in the re-added node
                                // the typed context takes the place of the edited one.
                                group.data().remove(node);
                                MutableContextSet newContexts = node.getContexts().mutableCopy();
                                // removeAll drops every value under the edited key, so an entry
                                // such as server=a,b is replaced as a whole by the single typed
                                // pair.
                                newContexts.removeAll(context.getKey());
                                newContexts.add(parts[0].trim(), parts[1].trim());
                                node = ((PermissionNode) node).toBuilder().context(newContexts).build();
                                group.data().add(node);
                                plugin.getLuckPerms().getGroupManager().saveGroup(group);
                                plugin.logAction("Edited context from '" + context.getKey() + "=" + String.join(",", context.getValue())
                                        + "' to '" + newContext + "' for permission '"
                                        + ((PermissionNode) node).getPermission() + "' in group '" + group.getName() + "'");
                                stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.context_edited", "Context edited"));
                                plugin.getCacheManager().refreshCache();
                                // The menu is built again on the rebuilt node.
                                new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                            } else {
                                stateSnapshot.getPlayer().sendMessage("Invalid context format. Use key=value (e.g. world=nether)");
                                new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                            }
                        } catch (Exception e) {
                            stateSnapshot.getPlayer().sendMessage("Error editing context.");
                            new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                        }
                    } else {
                        new ContextMenu(stateSnapshot.getPlayer(), group, node).open();
                    }
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text(context.getKey() + "=" + String.join(",", context.getValue()))
                .itemLeft(new ItemStack(Material.WRITABLE_BOOK))
                .title("Edit Context")
                .plugin(plugin)
                .open(player);
    }

    /**
     * The re-added node keeps every context but the right-clicked entry.
     */
    private void removeContext(Map.Entry<String, Set<String>> context) {
        // This method works on the current instance instead of opening a new menu: it swaps the
        // node, saves it, then rebuilds the list and redraws.
        group.data().remove(node);
        MutableContextSet newContexts = node.getContexts().mutableCopy();
        // All values under the clicked key go, since the menu shows one entry per key.
        newContexts.removeAll(context.getKey());
        node = ((PermissionNode) node).toBuilder().context(newContexts).build();
        group.data().add(node);
        try {
            plugin.getLuckPerms().getGroupManager().saveGroup(group);
            plugin.logAction("Removed context '" + context.getKey() + "=" + String.join(",", context.getValue())
                    + "' from permission '" + ((PermissionNode) node).getPermission()
                    + "' in group '" + group.getName() + "'");
            player.sendMessage(plugin.getConfig().getString("messages.context_removed", "Context removed"));
            plugin.getCacheManager().refreshCache();
            // The list is rebuilt from the new node so slots and name matching reflect the
            // removal.
            contexts = new ArrayList<>(node.getContexts().toMap().entrySet());
            // Redraws the same page number so the player stays where they were.
            openPage(currentPage);
        } catch (Exception e) {
            player.sendMessage("Error removing context.");
        }
    }
}
