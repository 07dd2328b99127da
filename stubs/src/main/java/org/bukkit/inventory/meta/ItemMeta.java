// Stand-in for the Bukkit API (no Bukkit server can be had here): an item's name and lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class ItemMeta {
    private String displayName = "";
    private List<String> lore = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    /**
     * As on a server, a leading reset code is not kept: it changes nothing at the start of a text.
     */
    public void setDisplayName(String displayName) {
        this.displayName = withoutLeadingReset(displayName);
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = new ArrayList<>();
        for (String line : lore) {
            this.lore.add(withoutLeadingReset(line));
        }
    }

    private static String withoutLeadingReset(String text) {
        String reset = ChatColor.RESET.toString();
        return text.startsWith(reset) ? text.substring(reset.length()) : text;
    }
}
