// Stand-in for the anvil text input library that the plug-in bundles (it is not served here), at the
// shaded package the menus import: only what the menus call.
package fr.galriza.luckpermsguiplus.shaded.anvilgui;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * A 3-slot anvil: the left item is named with the starting text, and the output slot holds the item
 * renamed to what the player typed. A click on any slot is handed to onClick with the text.
 */
public class AnvilGUI implements Listener {
    private final Player player;
    private final Inventory inventory;
    private final BiFunction<Integer, StateSnapshot, List<ResponseAction>> clickHandler;
    private boolean open;

    private AnvilGUI(Builder builder, Player player) {
        this.player = player;
        this.clickHandler = builder.clickHandler;
        this.inventory = Bukkit.createInventory(null, 3, builder.title);
        ItemMeta meta = builder.itemLeft.getItemMeta();
        meta.setDisplayName(builder.text);
        builder.itemLeft.setItemMeta(meta);
        inventory.setItem(Slot.INPUT_LEFT, builder.itemLeft);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getInventory().equals(inventory)) {
            return;
        }
        event.setCancelled(true);
        ItemStack named = inventory.getItem(Slot.OUTPUT) != null ? inventory.getItem(Slot.OUTPUT) : inventory.getItem(Slot.INPUT_LEFT);
        StateSnapshot snapshot = new StateSnapshot(named.getItemMeta().getDisplayName(), player);
        for (ResponseAction action : clickHandler.apply(event.getRawSlot(), snapshot)) {
            action.accept(this, player);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().equals(inventory)) {
            open = false;
            InventoryClickEvent.getHandlerList().unregister(this);
            InventoryCloseEvent.getHandlerList().unregister(this);
        }
    }

    /**
     * Closes the anvil, unless something else has been opened over it already.
     */
    public void closeInventory() {
        if (open) {
            player.closeInventory();
        }
    }

    public static final class Slot {
        public static final int INPUT_LEFT = 0;
        public static final int OUTPUT = 2;

        private Slot() {
        }
    }

    public interface ResponseAction extends BiConsumer<AnvilGUI, Player> {
        static ResponseAction close() {
            return (anvil, player) -> anvil.closeInventory();
        }
    }

    public static final class StateSnapshot {
        private final String text;
        private final Player player;

        private StateSnapshot(String text, Player player) {
            this.text = text;
            this.player = player;
        }

        /**
         * What the player typed, or the starting text when nothing was typed.
         */
        public String getText() {
            return text;
        }

        public Player getPlayer() {
            return player;
        }
    }

    public static class Builder {
        private BiFunction<Integer, StateSnapshot, List<ResponseAction>> clickHandler;
        private String text = "";
        private ItemStack itemLeft;
        private String title = "";
        private Plugin plugin;

        public Builder onClick(BiFunction<Integer, StateSnapshot, List<ResponseAction>> clickHandler) {
            this.clickHandler = clickHandler;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder itemLeft(ItemStack itemLeft) {
            this.itemLeft = itemLeft;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder plugin(Plugin plugin) {
            this.plugin = plugin;
            return this;
        }

        public AnvilGUI open(Player player) {
            AnvilGUI anvil = new AnvilGUI(this, player);
            Bukkit.getPluginManager().registerEvents(anvil, plugin);
            player.openInventory(anvil.inventory);
            anvil.open = true;
            return anvil;
        }
    }
}
