// Stand-in for the Bukkit API (no Bukkit server can be had here): the materials the plug-in and its
// config.yml name, and a few more that an admin may pick as a group icon.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BEACON, BOOK, CLOCK, COMMAND_BLOCK, COMPASS, DIAMOND, DIAMOND_SWORD, DIRT,
    EMERALD_BLOCK, ENCHANTED_BOOK, GOLD_INGOT, GOLDEN_APPLE, GOLDEN_CARROT, GRASS_BLOCK, GRAY_DYE,
    GREEN_WOOL, IRON_SWORD, ITEM_FRAME, LEVER, LIME_DYE, NAME_TAG, PAPER, PLAYER_HEAD, RED_WOOL,
    SKELETON_SKULL, STICK, STONE, TNT, WRITABLE_BOOK;

    /**
     * The material with exactly this name, or null when there is none.
     */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
