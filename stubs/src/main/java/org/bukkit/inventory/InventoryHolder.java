// Stand-in for the Bukkit API (no Bukkit server can be had here): only what the plug-in calls.
package org.bukkit.inventory;

public interface InventoryHolder {
}
