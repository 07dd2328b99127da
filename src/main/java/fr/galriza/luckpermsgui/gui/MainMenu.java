/*
 * Shows the loaded LuckPerms groups to one player as a paged 54-slot chest menu and routes clicks
 * to sorting, group creation, searching, paging and per-group menus. The constructor copies and
 * sorts the groups and registers the instance as a listener. open renders page 0, and each
 * openPage builds a fresh inventory with groups in slots 0-44 and buttons in slots 45-50.
 * onInventoryClick only reacts to clicks in the inventory this instance last built, and it matches
 * the clicked item's display name first against the button labels and then against group names.
 * The sort buttons replace currentSorter, re-sort the shared groups list and re-render page 0,
 * while the close handler unregisters the instance.
 */
package fr.galriza.luckpermsgui.gui;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;
import fr.galriza.luckpermsgui.util.GUIBuilder;
import fr.galriza.luckpermsguiplus.shaded.anvilgui.AnvilGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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

public class MainMenu implements Listener {

    private final Player player;
    private final LuckPermsGUIPlus plugin;
    private final GUIBuilder guiBuilder;
    private Inventory inventory;
    /**
     * Zero-based index of the page shown; openPage sets it, and previousPage and nextPage read it
     * to pick the neighbouring page.
     */
    private int currentPage = 0;
    /**
     * Group slots per page: 45 fills the first five rows of the 54-slot inventory and leaves the
     * bottom row (slots 45-53) for buttons.
     */
    private final int itemsPerPage = 45;
    /**
     * Copy of the loaded groups, kept in currentSorter's order; rendering, paging and click lookup
     * all index into it, and refreshGroups replaces it.
     */
    private List<Group> groups;
    /**
     * Order applied by sortGroups; it starts alphabetical by name and the sort buttons replace it,
     * so a refreshed list keeps the last chosen order.
     */
    private Comparator<Group> currentSorter = Comparator.comparing(Group::getName);

    public MainMenu(Player player) {
        this.player = player;
        this.plugin = LuckPermsGUIPlus.getInstance();
        this.guiBuilder = new GUIBuilder(plugin);
        // Copying into an ArrayList gives a mutable list that sort can reorder in place.
        this.groups = new ArrayList<>(plugin.getLuckPerms().getGroupManager().getLoadedGroups());
        sortGroups();
        // Every construction registers a new listener.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open() {
        openPage(0);
    }

    /**
     * Builds a new inventory on every call instead of editing the old one. With 100 groups, page 2
     * gives startIndex 90 and endIndex min(135, 100) = 100, so groups 90-99 fill slots 0-9.
     */
    private void openPage(int page) {
        this.currentPage = page;
        String title = plugin.getConfig().getString("gui.title.main", "LuckPerms Groups");
        inventory = guiBuilder.createInventory(title, 54);
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, groups.size());
        for (int i = startIndex; i < endIndex; i++) {
            Group group = groups.get(i);
            // The count comes from the plugin's cache manager, which is the same value
            // sortByPermissions orders on.
            int count = plugin.getCacheManager().getGroupPermissionCount(group.getName());
            List<String> lore = Arrays.asList(
                    plugin.getConfig().getString("gui.lore.group_permissions", "Permissions: %count%").replace("%count%", String.valueOf(count)),
                    "",
                    "Left-click to view permissions",
                    "Right-click for group options"
            );
            // The group name becomes the display name, and the click handler compares it with
            // group names to find the clicked group.
            ItemStack item = guiBuilder.createItem("group", group.getName(), lore, group.getName());
            inventory.setItem(i - startIndex, item);
        }
        // Add sort, search and close buttons at the bottom
        ItemStack sortName = guiBuilder.createItem("sort_name", "Sort by Name", null);
        inventory.setItem(45, sortName);
        ItemStack sortPerms = guiBuilder.createItem("sort_permissions", "Sort by Permissions", null);
        inventory.setItem(46, sortPerms);
        ItemStack createGroup = guiBuilder.createItem("create_group", "+ Create Group", null);
        inventory.setItem(47, createGroup);
        ItemStack players = guiBuilder.createItem("players", "Players", null);
        inventory.setItem(48, players);
        ItemStack search = guiBuilder.createItem("search", "Search", null);
        inventory.setItem(49, search);
        ItemStack close = guiBuilder.createItem("close", "Close", null);
        inventory.setItem(50, close);
        // The page count is rounded up: 100 groups over 45 per page gives ceil(2.22) = 3 pages,
        // and no groups gives 0.
        guiBuilder.setNavigationItems(inventory, currentPage, (int) Math.ceil((double) groups.size() / itemsPerPage), this::previousPage, this::nextPage);
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Every MainMenu instance receives clicks from all inventories, so only the inventory this
        // instance last built is handled.
        if (!event.getInventory().equals(inventory)) return;
        // Cancelling stops the player from taking or moving the menu items.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) return;

        // Dispatch goes by display name, so the labels set in openPage must match these strings
        // exactly.
        String displayName = clickedItem.getItemMeta().getDisplayName();
        plugin.getLogger().info("Clicked item: " + displayName);

        if (displayName.equals("Close")) {
            plugin.getLogger().info("Closing inventory");
            player.closeInventory();
            return;
        }

        if (displayName.equals("Sort by Name")) {
            plugin.getLogger().info("Sorting by name");
            sortByName();
            return;
        }

        if (displayName.equals("Sort by Permissions")) {
            plugin.getLogger().info("Sorting by permissions");
            sortByPermissions();
            return;
        }

        if (displayName.equals("Search")) {
            plugin.getLogger().info("Opening search menu");
            new SearchTypeMenu(player).open();
            return;
        }

        if (displayName.equals("+ Create Group")) {
            plugin.getLogger().info("Opening create group menu");
            createGroup();
            return;
        }

        if (displayName.equals("Players")) {
            plugin.getLogger().info("Opening players menu");
            new PlayerMenu(player).open();
            return;
        }

        if (displayName.equals("Previous Page")) {
            plugin.getLogger().info("Going to previous page");
            previousPage();
            return;
        }

        if (displayName.equals("Next Page")) {
            plugin.getLogger().info("Going to next page");
            nextPage();
            return;
        }

        // This is reached only when no button label matched, so a group whose name equals a button
        // label is handled as that button.
        plugin.getLogger().info("Checking if clicked item is a group: " + displayName);
        for (Group group : groups) {
            plugin.getLogger().info("Comparing with group: " + group.getName());
            if (group.getName().equals(displayName)) {
                plugin.getLogger().info("Found matching group: " + group.getName());
                if (event.isLeftClick()) {
                    plugin.getLogger().info("Left click - opening group menu");
                    new GroupMenu(player, group).open();
                } else if (event.isRightClick()) {
                    plugin.getLogger().info("Right click - opening group options menu");
                    new GroupOptionsMenu(player, group, this).open();
                }
                break;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // openPage replaces the inventory field before calling openInventory, so the close event
        // for the previous page does not match here and the listener stays registered while
        // paging.
        if (event.getInventory().equals(inventory)) {
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    private void previousPage() {
        // Does nothing on the first page.
        if (currentPage > 0) openPage(currentPage - 1);
    }

    private void nextPage() {
        // Uses the same rounding as openPage. With 0 groups, maxPages is 0 and 0 < -1 fails, so
        // the page does not change.
        int maxPages = (int) Math.ceil((double) groups.size() / itemsPerPage);
        if (currentPage < maxPages - 1) openPage(currentPage + 1);
    }

    private void openSearch() {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    if (slot != AnvilGUI.Slot.OUTPUT) {
                        return Collections.emptyList();
                    }
                    String query = stateSnapshot.getText();
                    if (!query.trim().isEmpty()) {
                        new SearchMenu(stateSnapshot.getPlayer(), query.trim()).open();
                    } else {
                        stateSnapshot.getPlayer().sendMessage("Please enter a search query.");
                        new MainMenu(stateSnapshot.getPlayer()).open(); // Reopen main menu
                    }
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("Enter search query...")
                .itemLeft(new ItemStack(Material.COMPASS))
                .title("Search Permissions")
                .plugin(plugin)
                .open(player);
    }

    /**
     * Opens an anvil text prompt; submitting a non-blank name creates the group through LuckPerms,
     * reports it and closes the prompt.
     */
    private void createGroup() {
        new AnvilGUI.Builder()
                .onClick((slot, stateSnapshot) -> {
                    // Only a click on the output slot submits. Clicks on other slots return no
                    // actions and leave the prompt open.
                    if (slot != AnvilGUI.Slot.OUTPUT) return Collections.emptyList();
                    String groupName = stateSnapshot.getText();
                    if (!groupName.trim().isEmpty()) {
                        try {
                            // join blocks until LuckPerms finishes creating and loading the group,
                            // so a failure arrives as an exception and is reported below as an
                            // invalid name.
                            plugin.getLuckPerms().getGroupManager().createAndLoadGroup(groupName.trim()).join();
                            plugin.logAction("Created group: " + groupName.trim());
                            stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.group_created", "Group created").replace("%group%", groupName.trim()));
                            // The cache is refreshed before refreshGroups, so a permission-count
                            // sort applied there reads the updated counts.
                            plugin.getCacheManager().refreshCache();
                            refreshGroups();
                            stateSnapshot.getPlayer().closeInventory();
                        } catch (Exception e) {
                            stateSnapshot.getPlayer().sendMessage(plugin.getConfig().getString("messages.invalid_group", "Invalid group name"));
                        }
                    } else {
                        stateSnapshot.getPlayer().sendMessage("Please enter a group name.");
                        // A blank name opens a fresh main menu, not this instance.
                        new MainMenu(stateSnapshot.getPlayer()).open(); // Reopen main menu
                    }
                    // Every submit from the output slot ends by closing the anvil prompt.
                    return Arrays.asList(AnvilGUI.ResponseAction.close());
                })
                .text("Enter group name...")
                .itemLeft(new ItemStack(Material.WRITABLE_BOOK))
                .title("Create New Group")
                .plugin(plugin)
                .open(player);
    }

    private void sortGroups() {
        groups.sort(currentSorter);
    }

    private void sortByName() {
        currentSorter = Comparator.comparing(Group::getName);
        sortGroups();
        openPage(0); // Refresh
    }

    private void sortByPermissions() {
        // Puts the highest count first, so counts 3, 10 and 7 sort to 10, 7, 3. Counts are read
        // from the cache on each comparison.
        currentSorter = Comparator.comparingInt((Group g) -> plugin.getCacheManager().getGroupPermissionCount(g.getName())).reversed();
        sortGroups();
        openPage(0); // Refresh
    }

    /**
     * Rebuilds the list from LuckPerms so a newly created group is included, then reapplies
     * currentSorter. It does not re-render the menu.
     */
    private void refreshGroups() {
        groups = new ArrayList<>(plugin.getLuckPerms().getGroupManager().getLoadedGroups());
        sortGroups();
    }
}
