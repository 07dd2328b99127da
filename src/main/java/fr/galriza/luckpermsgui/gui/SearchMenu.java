/*
 * Searches the group permission nodes held by the plugin's cache manager for a lowercased
 * substring. The search covers either one filter group or every cached group, and the matches are
 * shown as a paged 54-slot menu. performSearch runs once in the constructor and fills
 * searchResults. In the unfiltered case it also fills resultGroupNames, whose indices line up with
 * the results. Clicking a result opens PermissionMenu for that node and its group. Back leads to
 * GroupMenu when there is a filter group and to MainMenu otherwise, and closing the current
 * inventory unregisters the listener.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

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

public class SearchMenu implements Listener {
    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final String query;
    /**
     * Null means the search covers every group name the cache manager returns.
     */
    private final Group filterGroup;
    private Inventory inventory;
    private int currentPage = 0;
    private final int itemsPerPage = 45;

    /**
     * Holds only PermissionNode entries whose permission contains the query. Unfiltered results
     * are ordered group by group.
     */
    private List<Node> searchResults;
    /**
     * The group each result of an unfiltered search was found in, at the result's index.
     */
    private final List<String> resultGroupNames = new ArrayList<>();

    public SearchMenu(Player player, String query) {
        // Without a group the search spans all cached groups.
        this(player, query, null);
    }

    public SearchMenu(Player player, String query, Group filterGroup) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        // Lowercased once here, so matching is case-insensitive and the title shows the lowercased
        // query.
        this.query = query.toLowerCase();
        this.filterGroup = filterGroup;

        this.searchResults = performSearch();

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    private void openPage(int page) {
        this.currentPage = page;

        String title = plugin.getConfig().getString("gui.title.search", "Search Results") + " - " + query;
        // Reassigned before openInventory, so the close event for the previous page does not match
        // this field and paging keeps the listener.
        inventory = guiBuilder.createInventory(title, 54);

        if (searchResults.isEmpty()) {
            ItemStack noResultsItem = guiBuilder.createItem("no_results", "No Results Found",
                Arrays.asList("No permissions match your search query.", "Try a different search term."));
            inventory.setItem(22, noResultsItem);
        } else {
            int startIndex = page * itemsPerPage;
            int endIndex = Math.min(startIndex + itemsPerPage, searchResults.size());

            for (int i = startIndex; i < endIndex; i++) {
                Node node = searchResults.get(i);
                if (node instanceof PermissionNode) {
                    PermissionNode permNode = (PermissionNode) node;
                    String permission = permNode.getPermission();
                    // The index is the position in searchResults, not the slot.
                    String groupName = getGroupNameForNode(i);
                    boolean enabled = node.getValue();
                    boolean temporary = node.hasExpiry();

                    Material material;
                    // An expiry wins over the value when the item material is picked.
                    if (temporary) {
                        material = Material.getMaterial(plugin.getConfig().getString("gui.items.temporary", "CLOCK"));
                    } else if (enabled) {
                        material = Material.getMaterial(plugin.getConfig().getString("gui.items.enabled", "LIME_DYE"));
                    } else {
                        material = Material.getMaterial(plugin.getConfig().getString("gui.items.disabled", "GRAY_DYE"));
                    }

                    String contextStr = "global";
                    // With no contexts the text is "global". Otherwise it is the context set's own
                    // string form.
                    if (!node.getContexts().isEmpty()) {
                        contextStr = node.getContexts().toString();
                    }

                    String expiryStr = "never";
                    if (node.hasExpiry()) {
                        // Compared in whole seconds. An expiry 3661 s ahead shows as "1h 1m 1s",
                        // and one already passed shows as "expired".
                        long expiryTime = node.getExpiry().getEpochSecond();
                        long currentTime = System.currentTimeMillis() / 1000;
                        long remaining = expiryTime - currentTime;
                        if (remaining > 0) {
                            expiryStr = formatDuration(remaining);
                        } else {
                            expiryStr = "expired";
                        }
                    }

                    List<String> lore = Arrays.asList(
                        "Group: " + groupName,
                        "Status: " + (enabled ? "enabled" : "disabled"),
                        "Context: " + contextStr,
                        "Expiry: " + expiryStr
                    );

                    ItemStack item = guiBuilder.createItem(material, permission, lore);
                    // Slot = index minus startIndex, so page 2 puts index 90 in slot 0.
                    inventory.setItem(i - startIndex, item);
                }
            }
        }

        ItemStack backItem = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, backItem);

        if (!searchResults.isEmpty()) {
            // Page items are drawn only when there is at least one result.
            guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) searchResults.size() / itemsPerPage),
                this::previousPage, this::nextPage);
        }

        player.openInventory(inventory);
    }

    private List<Node> performSearch() {
        List<Node> results = new ArrayList<>();

        if (filterGroup != null) {
            List<Node> groupPerms = plugin.getCacheManager().getGroupPermissions(filterGroup.getName());
            // Only the filter group's cached permissions are searched, and resultGroupNames stays
            // empty.
            results = groupPerms.stream()
                .filter(node -> node instanceof PermissionNode)
                .filter(node -> ((PermissionNode) node).getPermission().toLowerCase().contains(query))
                .collect(Collectors.toList());
        } else {
            for (String groupName : plugin.getCacheManager().getGroupNames()) {
                List<Node> groupPerms = plugin.getCacheManager().getGroupPermissions(groupName);
                results.addAll(groupPerms.stream()
                    .filter(node -> node instanceof PermissionNode)
                    .filter(node -> ((PermissionNode) node).getPermission().toLowerCase().contains(query))
                    .collect(Collectors.toList()));
                // resultGroupNames is padded up to the new result count with the current group's
                // name. If group A adds 3 matches and group B then adds 2, the list reads A, A, A,
                // B, B, which keeps it aligned index for index with results.
                resultGroupNames.addAll(Collections.nCopies(results.size() - resultGroupNames.size(), groupName));
            }
        }

        return results;
    }

    /**
     * With a filter group, its name is returned without any lookup. Otherwise it is the group the
     * result at this index was found in.
     */
    private String getGroupNameForNode(int index) {
        if (filterGroup != null) {
            return filterGroup.getName();
        } else {
            // Valid only because performSearch kept this list the same length as searchResults.
            return resultGroupNames.get(index);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getInventory().equals(inventory)) {
            return;
        }

        // Cancelled so no item can be taken or moved.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }

        String displayName = clickedItem.getItemMeta().getDisplayName();

        if (displayName.equals("Back")) {
            // Back goes to the group menu the search was started from, or to the main menu for a
            // search across all groups.
            if (filterGroup != null) {
                new GroupMenu(player, filterGroup).open();
            } else {
                new MainMenu(player).open();
            }
        } else if (displayName.equals("Previous Page")) {
            previousPage();
        } else if (displayName.equals("Next Page")) {
            nextPage();
        } else if (displayName.equals("No Results Found")) {
            return;
        } else {
            // Several groups may hold the same permission; open the one of the clicked entry
            for (int i = 0; i < searchResults.size(); i++) {
                Node node = searchResults.get(i);
                // The permission must equal the label and the index must equal the page offset
                // plus the slot. On page 1, slot 4 matches only result 49.
                if (node instanceof PermissionNode && ((PermissionNode) node).getPermission().equals(displayName)
                        && i == currentPage * itemsPerPage + event.getRawSlot()) {
                    // The group is the filter group, or the one this result was found in.
                    String actualGroupName = getGroupNameForNode(i);
                    // If the group is not loaded the loop goes on and, when nothing else matches,
                    // the click does nothing.
                    Group group = plugin.getLuckPerms().getGroupManager().getGroup(actualGroupName);
                    if (group != null) {
                        new PermissionMenu(player, group, node).open();
                        return;
                    }
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(inventory)) {
            // Both handlers are removed so a closed menu no longer reacts.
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
        // With 0 results maxPages is 0, so no next page is opened.
        int maxPages = (int) Math.ceil((double) searchResults.size() / itemsPerPage);
        if (currentPage < maxPages - 1) {
            openPage(currentPage + 1);
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds, and omits any unit that is zero. For
     * example 90061 gives "1d 1h 1m 1s" and 3600 gives "1h". The final trim removes the trailing
     * space left when the seconds are zero.
     */
    private String formatDuration(long seconds) {
        // Zero or negative input is reported as "expired", so the string is never empty.
        if (seconds <= 0) return "expired";
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (secs > 0) sb.append(secs).append("s");

        return sb.toString().trim();
    }
}
