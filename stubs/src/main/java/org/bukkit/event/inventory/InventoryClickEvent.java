// Stand-in for the Bukkit API (no Bukkit server can be had here): a click on a slot of the
// inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    private final Inventory inventory;
    private final int slot;
    private final boolean rightClick;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, int slot, boolean rightClick) {
        this.inventory = inventory;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public int getRawSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return inventory.getItem(slot);
    }

    public boolean isLeftClick() {
        // Every click that is not a right click counts as a left click here, while in Bukkit
        // middle, number-key and drop clicks are neither.
        return !rightClick;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
