/*
 * Bukkit plug-in entry point. On enable it stores itself in a static instance, writes the default
 * config, takes the LuckPerms API from its provider and builds the cache manager; on disable it
 * shuts that manager down. The /lpgui handler opens a main menu for players only. The getters let
 * the menus reach the shared API, cache and plug-in log.
 */
package fr.galriza.luckpermsgui;

import fr.galriza.luckpermsgui.data.CacheManager;
import fr.galriza.luckpermsgui.gui.MainMenu;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hooks LuckPerms, fills the permission cache and opens the main menu on /lpgui.
 */
public class LuckPermsGUIPlus extends JavaPlugin {

    /**
     * Set first thing in onEnable, so getInstance returns null only before the plug-in is enabled.
     */
    private static LuckPermsGUIPlus instance;
    private LuckPerms luckPerms;
    private CacheManager cacheManager;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        luckPerms = LuckPermsProvider.get();
        cacheManager = new CacheManager(this);
    }

    @Override
    public void onDisable() {
        // cacheManager is assigned last in onEnable, so it stays null if an earlier step threw;
        // the check keeps shutdown from failing in that case.
        if (cacheManager != null) {
            cacheManager.shutdown();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and command blocks get a message instead of a menu. Returning true in both
        // branches stops Bukkit from printing the command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        new MainMenu((Player) sender).open();
        return true;
    }

    public static LuckPermsGUIPlus getInstance() {
        return instance;
    }

    public LuckPerms getLuckPerms() {
        return luckPerms;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * Every change made through the menus is written to the plug-in's log.
     */
    public void logAction(String action) {
        getLogger().info(action);
    }
}
