// Stand-in for the Bukkit API (no Bukkit server can be had here): only what the plug-in calls.
package org.bukkit;

public enum ChatColor {
    RESET;

    /**
     * The legacy formatting code: the section sign, then the code letter.
     */
    @Override
    public String toString() {
        return "\u00A7r";
    }
}
