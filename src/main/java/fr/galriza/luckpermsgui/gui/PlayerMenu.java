/*
 * Lists every offline player known to Bukkit in a paged 54-slot menu, with LuckPerms details in
 * each item's lore, and opens a per-player permission menu on click. The constructor takes a
 * snapshot of the player array and registers the instance as a listener. open renders page 0, and
 * each openPage builds a fresh inventory with up to 45 player items, a back button in slot 49 and
 * navigation items. Clicks are matched by display name, first against the button labels and then
 * against player names.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PlayerMenu implements Listener {

    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private Inventory inventory;
    private int currentPage = 0;
    private final int itemsPerPage = 45;
    /**
     * Fixed-size list view of the array taken at construction; players who join later appear only
     * in a newly built PlayerMenu.
     */
    private List<OfflinePlayer> players;

    public PlayerMenu(Player player) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        this.players = Arrays.asList(Bukkit.getOfflinePlayers());
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    private void openPage(int page) {
        this.currentPage = page;
        String title = plugin.getConfig().getString("gui.title.players", "Players");
        inventory = guiBuilder.createInventory(title, 54);
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, players.size());
        for (int i = startIndex; i < endIndex; i++) {
            OfflinePlayer offlinePlayer = players.get(i);
            // Players with no stored name are shown as "Unknown". The click lookup skips null
            // names, so these items open nothing.
            String playerName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown";
            List<String> lore = new ArrayList<>();
            // getUser gives null when LuckPerms has no loaded user for this id, which selects the
            // "No LuckPerms data" lore.
            User user = plugin.getLuckPerms().getUserManager().getUser(offlinePlayer.getUniqueId());
            if (user != null) {
                String primaryGroup = user.getPrimaryGroup();
                lore.add("Primary Group: " + primaryGroup);
                // The count is the size of the user's whole node collection.
                lore.add("Groups: " + user.getNodes().size());
            } else {
                lore.add("No LuckPerms data");
            }
            ItemStack item = guiBuilder.createItem("player", playerName, lore);
            inventory.setItem(i - startIndex, item);
        }
        // Add back button
        ItemStack back = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(49, back);
        // The page count rounds up: 46 players give ceil(46/45) = 2 pages, and the second page
        // holds one player in slot 0.
        guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) players.size() / itemsPerPage), this::previousPage, this::nextPage);
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getInventory().equals(inventory)) return;
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        String displayName = clickedItem.getItemMeta().getDisplayName();

        if (displayName.equals("Back")) {
            new MainMenu(player).open();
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

        // Find clicked player
        for (OfflinePlayer offlinePlayer : players) {
            // If two entries share a name, break stops at the first one in list order.
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equals(displayName)) {
                new PlayerPermissionMenu(player, offlinePlayer).open();
                break;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void previousPage() {
        if (currentPage > 0) openPage(currentPage - 1);
    }

    private void nextPage() {
        int maxPages = (int) Math.ceil((double) players.size() / itemsPerPage);
        // With no players, maxPages is 0 and 0 < -1 fails, so paging does nothing.
        if (currentPage < maxPages - 1) openPage(currentPage + 1);
    }
}
