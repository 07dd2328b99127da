/*
 * Builds the plugin's menu icons and chest inventories on the Bukkit API. Each string-keyed
 * createItem reloads the config, reads the material name stored under "gui.items.<key>", falls
 * back to a per-key table of modern and legacy material names when that value is not a known
 * material, and passes the result to the Material overload. That overload sets the reset-prefixed
 * name and lore. The group variant can further replace the icon with one named by a group's own
 * permission node, and the helper methods place navigation icons and filler items into an existing
 * inventory.
 */
package fr.galriza.luckpermsgui.util;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;

import java.util.ArrayList;
import java.util.List;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GUIBuilder {
    
    private final LuckPermsGUIPlus plugin;
    
    public GUIBuilder(LuckPermsGUIPlus plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Every name and lore line is prefixed with a formatting reset, so "Back" is stored as the
     * reset code followed by "Back". A null lore leaves the item with no lore.
     */
    public ItemStack createItem(Material material, String displayName, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // Materials without item meta, such as air, are returned as a bare item with no name or
        // lore.
        if (meta != null) {
            meta.setDisplayName(ChatColor.RESET + displayName);
            
            if (lore != null) {
                List<String> coloredLore = new ArrayList<>();
                for (String line : lore) {
                    coloredLore.add(ChatColor.RESET + line);
                }
                meta.setLore(coloredLore);
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    public ItemStack createItem(String materialName, String displayName, List<String> lore) {
        // The config is reloaded from disk on every call, so edits apply without a restart, at the
        // cost of one file read per icon built.
        plugin.reloadConfig();
        // A missing key yields "STONE", which resolves directly, so the fallback table below is
        // only consulted when the config holds a name that is not a known material.
        String materialString = plugin.getConfig().getString("gui.items." + materialName, "STONE");
        if (materialString == null) {
            materialString = "STONE";
        }
        
        Material material = null;
        try {
            // Material.getMaterial returns null for an unknown name rather than throwing; the
            // catch only absorbs anything unexpected.
            material = Material.getMaterial(materialString);
        } catch (Exception e) {
        }
        
        if (material == null) {
            // The fallback is chosen by the config key, not by the bad value: key "player_head"
            // with an unknown value tries PLAYER_HEAD, then SKULL_ITEM, then STONE.
            material = getFallbackMaterial(materialName);
        }
        
        return createItem(material, displayName, lore);
    }
    
    /**
     * Same lookup as the three-argument overload, with one extra step for the "group" key only.
     */
    public ItemStack createItem(String materialName, String displayName, List<String> lore, String groupName) {
        plugin.reloadConfig();
        String materialString = plugin.getConfig().getString("gui.items." + materialName, "STONE");
        if (materialString == null) {
            materialString = "STONE";
        }
        
        Material material = null;
        try {
            material = Material.getMaterial(materialString);
        } catch (Exception e) {
        }
        
        if (material == null) {
            material = getFallbackMaterial(materialName);
        }
        
        // A group may pick its own icon through a "luckpermsgui.icon.<MATERIAL>" permission node
        if (groupName != null && materialName.equals("group")) {
            // Only groups already loaded by the group manager are found; a null result keeps the
            // configured icon.
            Group group = plugin.getLuckPerms().getGroupManager().getGroup(groupName);
            if (group != null) {
                for (Node node : group.getNodes()) {
                    if (node.getKey().startsWith("luckpermsgui.icon.")) {
                        // For a node "luckpermsgui.icon.DIAMOND" the suffix is "DIAMOND". The
                        // suffix is looked up as it stands, so a name that is not an exact
                        // material constant is skipped.
                        String iconName = node.getKey().substring("luckpermsgui.icon.".length());
                        try {
                            Material customMaterial = Material.getMaterial(iconName);
                            if (customMaterial != null) {
                                // The first node with a valid suffix wins, in the order getNodes
                                // returns them; invalid ones are passed over.
                                material = customMaterial;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        
        return createItem(material, displayName, lore);
    }
    
    public Inventory createInventory(String title, int size) {
        // The inventory has no holder, so menus are told apart by comparing Inventory objects;
        // Bukkit expects a size that is a multiple of 9.
        return Bukkit.createInventory(null, size, title);
    }
    
    public void fillInventory(Inventory inventory, ItemStack filler) {
        for (int i = 0; i < inventory.getSize(); i++) {
            // Only null slots are filled, so items placed earlier are kept; every filled slot gets
            // the same ItemStack reference.
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }
    
    /**
     * Slots 45 and 53 are the bottom corners of a six-row chest, so the inventory must have at
     * least 54 slots.
     */
    public void setNavigationItems(Inventory inventory, int currentPage, int maxPages, Runnable onPrevious, Runnable onNext) {
        // Pages count from zero: with maxPages 3, page 0 gets only Next, page 1 gets both and page
        // 2 only Previous. With maxPages of 0 or 1, neither icon is placed.
        if (currentPage > 0) {
            ItemStack prevItem = createItem("previous_page", "Previous Page", null);
            inventory.setItem(45, prevItem);
        }
        
        if (currentPage < maxPages - 1) {
            ItemStack nextItem = createItem("next_page", "Next Page", null);
            inventory.setItem(53, nextItem);
        }
    }
    
    /**
     * Each case maps a lower-case config key to its current material name, then to an older name
     * where one is listed, and finally to STONE.
     */
    private Material getFallbackMaterial(String materialName) {
        try {
            switch (materialName) {
                case "emerald_block":
                    return Material.getMaterial("EMERALD_BLOCK") != null ? Material.getMaterial("EMERALD_BLOCK") : Material.STONE;
                case "player_head":
                    Material skull = Material.getMaterial("PLAYER_HEAD");
                    if (skull == null) skull = Material.getMaterial("SKULL_ITEM");
                    return skull != null ? skull : Material.STONE;
                case "grass_block":
                    Material grass = Material.getMaterial("GRASS_BLOCK");
                    if (grass == null) grass = Material.getMaterial("GRASS");
                    return grass != null ? grass : Material.STONE;
                case "spyglass":
                    // The "spyglass" key maps to STICK, not to a spyglass material.
                    return Material.getMaterial("STICK") != null ? Material.getMaterial("STICK") : Material.STONE;
                case "enchanted_book":
                    return Material.getMaterial("ENCHANTED_BOOK") != null ? Material.getMaterial("ENCHANTED_BOOK") : Material.STONE;
                case "writable_book":
                    Material book = Material.getMaterial("WRITABLE_BOOK");
                    if (book == null) book = Material.getMaterial("BOOK_AND_QUILL");
                    return book != null ? book : Material.STONE;
                case "green_wool":
                case "red_wool":
                    // The key upper-cased, such as "GREEN_WOOL", is tried first; the generic WOOL
                    // fallback does not keep the colour.
                    Material wool = Material.getMaterial(materialName.toUpperCase());
                    if (wool == null) wool = Material.getMaterial("WOOL");
                    return wool != null ? wool : Material.STONE;
                case "golden_apple":
                    return Material.getMaterial("GOLDEN_APPLE") != null ? Material.getMaterial("GOLDEN_APPLE") : Material.STONE;
                case "golden_carrot":
                    return Material.getMaterial("GOLDEN_CARROT") != null ? Material.getMaterial("GOLDEN_CARROT") : Material.STONE;
                case "command_block":
                    Material command = Material.getMaterial("COMMAND_BLOCK");
                    if (command == null) command = Material.getMaterial("COMMAND");
                    return command != null ? command : Material.STONE;
                case "item_frame":
                    return Material.getMaterial("ITEM_FRAME") != null ? Material.getMaterial("ITEM_FRAME") : Material.STONE;
                case "name_tag":
                    return Material.getMaterial("NAME_TAG") != null ? Material.getMaterial("NAME_TAG") : Material.STONE;
                case "lever":
                    return Material.getMaterial("LEVER") != null ? Material.getMaterial("LEVER") : Material.STONE;
                case "paper":
                    return Material.getMaterial("PAPER") != null ? Material.getMaterial("PAPER") : Material.STONE;
                case "dirt":
                    return Material.getMaterial("DIRT") != null ? Material.getMaterial("DIRT") : Material.STONE;
                case "tnt":
                    return Material.getMaterial("TNT") != null ? Material.getMaterial("TNT") : Material.STONE;
                default:
                    // Keys not listed, such as "search_permission" or "back", get STONE.
                    return Material.STONE;
            }
        } catch (Exception e) {
            return Material.STONE;
        }
    }
}
