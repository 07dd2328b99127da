/*
 * Finds online players whose names contain a lowercased query and shows them as a paged 54-slot
 * menu. Clicking one opens a PlayerPermissionMenu for that player. The search runs once in the
 * constructor, so the result list stays fixed while the menu is open, and paging only redraws from
 * it. Clicks are told apart by display name. Closing the current inventory unregisters the
 * listener.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

public class PlayerSearchMenu implements Listener {
    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private final String query;
    private Inventory inventory;
    private int currentPage = 0;
    /**
     * 45 results fill slots 0 to 44, and the bottom row holds the Back and page items.
     */
    private final int itemsPerPage = 45;

    /**
     * Built once by performSearch. Players who join or leave later do not change it.
     */
    private List<OfflinePlayer> searchResults;

    public PlayerSearchMenu(Player player, String query) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        // Lowercased once here, and the title shows the lowercased form. An empty query matches
        // every online player, because contains("") is always true.
        this.query = query.toLowerCase();

        this.searchResults = performSearch();

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    private void openPage(int page) {
        this.currentPage = page;

        String title = plugin.getConfig().getString("gui.title.player_search", "Player Search") + " - " + query;
        // The inventory is replaced on each draw before it is opened, so the close event for the
        // previous page does not unregister the listener.
        inventory = guiBuilder.createInventory(title, 54);

        // With no results a single notice goes to slot 22, the middle of the top five rows, and no
        // page items are drawn.
        if (searchResults.isEmpty()) {
            ItemStack noResultsItem = guiBuilder.createItem("no_results", "No Players Found",
                Arrays.asList("No players match your search query.", "Try a different search term."));
            inventory.setItem(22, noResultsItem);
        } else {
            // Page 1 of 50 results covers indices 45 to 49, which are drawn in slots 0 to 4.
            int startIndex = page * itemsPerPage;
            int endIndex = Math.min(startIndex + itemsPerPage, searchResults.size());

            for (int i = startIndex; i < endIndex; i++) {
                OfflinePlayer offlinePlayer = searchResults.get(i);
                String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
                boolean online = offlinePlayer.isOnline();

                // Online players get a player head and offline ones a skeleton skull. Results come
                // only from online players, so the skull appears only if one logs out before the
                // draw.
                Material material = online ? Material.PLAYER_HEAD : Material.SKELETON_SKULL;

                List<String> lore = Arrays.asList(
                    "UUID: " + offlinePlayer.getUniqueId().toString(),
                    "Status: " + (online ? "Online" : "Offline"),
                    "",
                    "Click to manage permissions"
                );

                ItemStack item = guiBuilder.createItem(material, playerName, lore);
                inventory.setItem(i - startIndex, item);
            }
        }

        ItemStack backItem = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, backItem);

        if (!searchResults.isEmpty()) {
            guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) searchResults.size() / itemsPerPage),
                this::previousPage, this::nextPage);
        }

        player.openInventory(inventory);
    }

    private List<OfflinePlayer> performSearch() {
        List<OfflinePlayer> results = new ArrayList<>();

        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // Both sides are lowercased, so "Ali" with the query "al" matches.
            if (onlinePlayer.getName().toLowerCase().contains(query)) {
                results.add(onlinePlayer);
            }
        }

        // distinct drops repeated entries by equals before the list is returned.
        return results.stream().distinct().collect(Collectors.toList());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getInventory().equals(inventory)) {
            return;
        }

        // Cancelled so nothing can be taken out of or moved within the menu.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }

        String displayName = clickedItem.getItemMeta().getDisplayName();

        if (displayName.equals("Back")) {
            new SearchTypeMenu(player).open();
        } else if (displayName.equals("Previous Page")) {
            previousPage();
        } else if (displayName.equals("Next Page")) {
            nextPage();
        } else if (displayName.equals("No Players Found")) {
            return;
        } else {
            // The clicked head is matched by name, including the "Unknown" fallback. The first
            // player with an equal name is opened.
            for (OfflinePlayer offlinePlayer : searchResults) {
                String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
                if (playerName.equals(displayName)) {
                    new PlayerPermissionMenu(player, offlinePlayer).open();
                    break;
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(inventory)) {
            // Removing both handlers stops a closed search menu from reacting to later events.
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
        // 46 results give ceil(46 / 45) = 2 pages, so nextPage works only from page 0.
        int maxPages = (int) Math.ceil((double) searchResults.size() / itemsPerPage);
        if (currentPage < maxPages - 1) {
            openPage(currentPage + 1);
        }
    }
}
