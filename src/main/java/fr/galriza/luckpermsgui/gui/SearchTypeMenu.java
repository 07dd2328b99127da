/*
 * A three-option search chooser that opens a 27-slot chest menu, turns the clicked option into an
 * anvil text prompt, and hands the trimmed text to the matching result menu. Each instance
 * registers itself as a Bukkit listener in its constructor and unregisters both handlers when its
 * own inventory closes, so the fields tie one listener to one open menu. The optional filter group
 * is carried through: Back returns to that group's menu, and a permission search passes it on to
 * the results. An empty query sends a chat message and rebuilds a fresh chooser with the same
 * filter group.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;
import fr.galriza.luckpermsguiplus.shaded.anvilgui.AnvilGUI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class SearchTypeMenu implements Listener {
    
    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private Inventory inventory;
    private final Group filterGroup;
    
    public SearchTypeMenu(Player player) {
        this(player, null);
    }
    
    /**
     * Registration happens here rather than in open(), so the listener exists before any inventory
     * does; until open() runs, inventory is null and every event fails the equality check below.
     */
    public SearchTypeMenu(Player player, Group filterGroup) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        this.filterGroup = filterGroup;
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    
    public void open() {
        String title = plugin.getConfig().getString("gui.title.search_type", "Search Type");
        // Slots 11, 13 and 15 sit in the middle row of the three-row chest, and 22 is the
        // bottom-centre slot.
        inventory = guiBuilder.createInventory(title, 27);
        
        // Search by Permission option
        List<String> permLore = Arrays.asList(
            "Search for permissions by name",
            "Example: essentials.fly, worldedit.*",
            "",
            "Click to search by permission"
        );
        ItemStack permItem = guiBuilder.createItem("search_permission", "Search by Permission", permLore);
        inventory.setItem(11, permItem);
        
        // Search by Group option
        List<String> groupLore = Arrays.asList(
            "Search for groups by name",
            "Example: admin, moderator",
            "",
            "Click to search by group"
        );
        ItemStack groupItem = guiBuilder.createItem("search_group", "Search by Group", groupLore);
        inventory.setItem(13, groupItem);
        
        // Search by Player option
        List<String> playerLore = Arrays.asList(
            "Search for players by name",
            "Example: Steve, Notch",
            "",
            "Click to search by player"
        );
        ItemStack playerSearchItem = guiBuilder.createItem("search_player", "Search by Player", playerLore);
        inventory.setItem(15, playerSearchItem);

        // Back button
        ItemStack backItem = guiBuilder.createItem("back", "Back", null);
        inventory.setItem(22, backItem);
        
        player.openInventory(inventory);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Other players' menus and unrelated inventories trigger this same handler, so only clicks
        // in this instance's own inventory go further.
        if (!event.getInventory().equals(inventory)) return;
        
        // Cancelling the click keeps players from taking the menu's icons out or putting items in,
        // including on empty slots.
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;
        
        // The action is chosen by comparing this display name with the labels passed to createItem
        // in open(); renaming a label there means changing the same string here.
        String displayName = clickedItem.getItemMeta().getDisplayName();
        
        if (displayName.equals("Back")) {
            // With a filter group, Back returns to that group's menu; without one, to the main
            // menu.
            if (filterGroup != null) {
                new GroupMenu(player, filterGroup).open();
            } else {
                new MainMenu(player).open();
            }
        } else if (displayName.equals("Search by Permission")) {
            openPermissionSearch();
        } else if (displayName.equals("Search by Group")) {
            openGroupSearch();
        } else if (displayName.equals("Search by Player")) {
            openPlayerSearch();
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Each menu registers a new listener, so without this unregistering every opened chooser
        // would stay subscribed and keep receiving events.
        if (event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }
    
    /**
     * The onClick callback returns the actions the anvil should take; an empty list leaves it open
     * and unchanged.
     */
    private void openPermissionSearch() {
        new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                // Clicks on the input slots do nothing and keep the anvil open.
                if (slot != AnvilGUI.Slot.OUTPUT) return Collections.emptyList();
                
                String query = stateSnapshot.getText();
                if (!query.trim().isEmpty()) {
                    // Only the permission search keeps the filter group; leading and trailing
                    // spaces are stripped, so "  essentials.fly " searches for "essentials.fly".
                    new SearchMenu(stateSnapshot.getPlayer(), query.trim(), filterGroup).open();
                } else {
                    stateSnapshot.getPlayer().sendMessage("Please enter a search query.");
                    // A blank or space-only entry reopens a new chooser rather than the anvil,
                    // with the same filter group so Back still leads to the right place.
                    new SearchTypeMenu(stateSnapshot.getPlayer(), filterGroup).open();
                }
                
                // Both branches end by closing the anvil after the next menu has been opened.
                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter permission...")
            .itemLeft(new ItemStack(Material.COMPASS))
            .title("Search Permissions")
            .plugin(plugin)
            .open(player);
    }
    
    private void openGroupSearch() {
        new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                if (slot != AnvilGUI.Slot.OUTPUT) return Collections.emptyList();
                
                String query = stateSnapshot.getText();
                if (!query.trim().isEmpty()) {
                    // Unlike the permission search, the group results are opened without the
                    // filter group.
                    new GroupSearchMenu(stateSnapshot.getPlayer(), query.trim()).open();
                } else {
                    stateSnapshot.getPlayer().sendMessage("Please enter a group name.");
                    new SearchTypeMenu(stateSnapshot.getPlayer(), filterGroup).open();
                }
                
                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter group name...")
            .itemLeft(new ItemStack(Material.BOOK))
            .title("Search Groups")
            .plugin(plugin)
            .open(player);
    }
    
    private void openPlayerSearch() {
        new AnvilGUI.Builder()
            .onClick((slot, stateSnapshot) -> {
                if (slot != AnvilGUI.Slot.OUTPUT) return Collections.emptyList();
                
                String query = stateSnapshot.getText();
                if (!query.trim().isEmpty()) {
                    // The player results are also opened without the filter group.
                    new PlayerSearchMenu(stateSnapshot.getPlayer(), query.trim()).open();
                } else {
                    stateSnapshot.getPlayer().sendMessage("Please enter a player name.");
                    new SearchTypeMenu(stateSnapshot.getPlayer(), filterGroup).open();
                }
                
                return Arrays.asList(AnvilGUI.ResponseAction.close());
            })
            .text("Enter player name...")
            .itemLeft(new ItemStack(Material.PLAYER_HEAD))
            .title("Search Players")
            .plugin(plugin)
            .open(player);
    }
}
