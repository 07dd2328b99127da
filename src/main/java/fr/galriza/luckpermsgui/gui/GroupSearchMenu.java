package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * GroupSearchMenu class representing the group search menu in the GUI
 */
public class GroupSearchMenu implements Listener {
    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final String query;
    private Inventory inventory;
    private int currentPage = 0;
    /**
     * 45 fills the top five rows of the 54-slot inventory and leaves the bottom row (slots 45 to
     * 53) for the Back item and navigation.
     */
    private final int itemsPerPage = 45;
    private List<Group> searchResults;

    /**
     * Constructor for the GroupSearchMenu class
     * 
     * @param player The player viewing the menu
     * @param query The search query
     */
    public GroupSearchMenu(Player player, String query) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        // The query is lower-cased once here and names are lower-cased in performSearch, so
        // matching is a case-insensitive substring test; an empty query matches every loaded
        // group.
        this.query = query.toLowerCase();
        // Results are taken once when the menu is built and reused for every page, so groups
        // created or deleted later do not appear until a new search.
        this.searchResults = performSearch();

        // Register events
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Open the group search menu
     */
    public void open() {
        openPage(0);
    }

    /**
     * Open a specific page of the search results
     * 
     * @param page The page to open
     */
    private void openPage(int page) {
        // Set the current page
        this.currentPage = page;

        // Create the inventory
        String title = plugin.getConfig().getString("gui.title.group_search", "Group Search") + " - " + query;
        inventory = guiBuilder.createInventory(title, 54);

        if (searchResults.isEmpty()) {
            // Add no results item
            ItemStack noResultsItem = guiBuilder.createItem("no_results", "No Groups Found", Arrays.asList(
                "No groups match your search query.",
                "Try a different search term."
            ));
            inventory.setItem(22, noResultsItem);
        } else {
            // Calculate start and end index for the current page
            int startIndex = page * itemsPerPage;
            // For example, 100 results on page 2 give startIndex 90 and endIndex 100, so the last
            // page shows 10 items.
            int endIndex = Math.min(startIndex + itemsPerPage, searchResults.size());

            // Add items for the current page
            for (int i = startIndex; i < endIndex; i++) {
                Group group = searchResults.get(i);

                // Get the cached permission count
                int count = plugin.getCacheManager().getGroupPermissionCount(group.getName());

                List<String> lore = Arrays.asList(
                    plugin.getConfig().getString("gui.lore.group_permissions", "Permissions: %count%").replace("%count%", String.valueOf(count)),
                    "",
                    "Left-click to open group",
                    "Right-click for options"
                );

                ItemStack item = guiBuilder.createItem("group", group.getName(), lore);
                // Slots run from 0 to 44 on every page, whichever page is shown.
                inventory.setItem(i - startIndex, item);
            }
        }

        // Add back item
        ItemStack backItem = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, backItem);

        // Set navigation items if needed
        if (!searchResults.isEmpty()) {
            // Page count is rounded up. For example, 100 results / 45 gives 3 pages, and 45
            // results gives 1.
            guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) searchResults.size() / itemsPerPage), 
                this::previousPage, this::nextPage);
        }

        // Open the inventory
        player.openInventory(inventory);
    }

    /**
     * Performs a search for groups matching the query
     * 
     * @return A list of groups matching the query
     */
    private List<Group> performSearch() {
        return plugin.getLuckPerms().getGroupManager().getLoadedGroups().stream()
            .filter(group -> group.getName().toLowerCase().contains(query))
            .collect(Collectors.toList());
    }

    /**
     * Handle inventory click event
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Check if this is our inventory
        if (!event.getInventory().equals(inventory)) {
            return;
        }

        // Cancel the event
        event.setCancelled(true);

        // Get the clicked item
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }

        // Get the display name of the clicked item
        String displayName = clickedItem.getItemMeta().getDisplayName();

        // Handle the clicked item
        if (displayName.equals("Back")) {
            // Open the search type menu
            new SearchTypeMenu(player).open();
        } else if (displayName.equals("Previous Page")) {
            // Open the previous page
            previousPage();
        } else if (displayName.equals("Next Page")) {
            // Open the next page
            nextPage();
        } else if (!displayName.equals("No Groups Found")) {
            // Find the group with the matching name
            for (Group group : searchResults) {
                // The item's display name is the group name. Groups named "Back", "Previous Page",
                // "Next Page" or "No Groups Found" are caught by the branches above, and a click
                // that is neither left nor right does nothing.
                if (group.getName().equals(displayName)) {
                    if (event.isLeftClick()) {
                        // Open the group menu
                        new GroupMenu(player, group).open();
                    } else if (event.isRightClick()) {
                        // Open the group options menu; no main menu is open behind a search
                        new GroupOptionsMenu(player, group, null).open();
                    }
                    break;
                }
            }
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
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    /**
     * Open the previous page
     */
    private void previousPage() {
        // Page 0 is the first page, so clicking Previous there does nothing.
        if (currentPage > 0) {
            openPage(currentPage - 1);
        }
    }

    /**
     * Open the next page
     */
    private void nextPage() {
        int maxPages = (int) Math.ceil((double) searchResults.size() / itemsPerPage);
        // The last page index is maxPages - 1, so clicking Next on the last page does nothing.
        if (currentPage < maxPages - 1) {
            openPage(currentPage + 1);
        }
    }
}
