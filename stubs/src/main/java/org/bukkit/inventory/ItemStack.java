// Stand-in for the Bukkit API (no Bukkit server can be had here): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /**
     * A blank meta when none was set; changes to it show only once it is set back.
     */
    public ItemMeta getItemMeta() {
        return meta != null ? meta : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Name, material and lore, as the stand-in server prints an item.
     */
    @Override
    public String toString() {
        ItemMeta shown = getItemMeta();
        StringBuilder text = new StringBuilder(shown.getDisplayName() + " (" + type + ")");
        for (String line : shown.getLore()) {
            text.append(" | ").append(line);
        }
        return text.toString();
    }
}
