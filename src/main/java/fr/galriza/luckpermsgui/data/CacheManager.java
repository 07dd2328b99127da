/*
 * Keeps a snapshot of every loaded LuckPerms group's permission nodes and how many there are,
 * keyed by group name. The constructor fills the snapshot once and then starts a repeating Bukkit
 * timer that rebuilds it. Menus can also force a rebuild after they change a group. Readers get
 * defaults for unknown names, and shutdown cancels the timer.
 */
package fr.galriza.luckpermsgui.data;

import fr.galriza.luckpermsgui.LuckPermsGUIPlus;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.scheduler.BukkitRunnable;

public class CacheManager {
    private final LuckPermsGUIPlus plugin;
    /**
     * Holds only nodes that are PermissionNode instances; every other node type a group carries is
     * filtered out during refresh.
     */
    private final Map<String, List<Node>> groupCache = new ConcurrentHashMap<>();
    private final Map<String, Integer> groupPermissionCount = new ConcurrentHashMap<>();
    private BukkitRunnable refreshTask;

    public CacheManager(LuckPermsGUIPlus plugin) {
        this.plugin = plugin;
        refreshCache();
        startRefreshTask();
    }

    public void refreshCache() {
        Collection<Group> groups = plugin.getLuckPerms().getGroupManager().getLoadedGroups();
        // Both maps are rebuilt from scratch on each pass, so they hold exactly the loaded groups.
        groupCache.clear();
        groupPermissionCount.clear();
        for (Group group : groups) {
            String groupName = group.getName();
            List<Node> nodes = group.getNodes().stream()
                .filter(node -> node instanceof PermissionNode)
                .collect(Collectors.toList());

            groupCache.put(groupName, nodes);
            groupPermissionCount.put(groupName, nodes.size());
        }
    }

    public List<Node> getGroupPermissions(String groupName) {
        // A name absent from the last refresh yields an empty immutable list instead of null.
        return groupCache.getOrDefault(groupName, List.of());
    }

    public int getGroupPermissionCount(String groupName) {
        return groupPermissionCount.getOrDefault(groupName, 0);
    }

    public Collection<String> getGroupNames() {
        // Returns the map's live key view, so its contents change whenever a refresh clears and
        // refills the cache.
        return groupCache.keySet();
    }

    private void startRefreshTask() {
        // Configured in seconds, scheduled in ticks
        int interval = plugin.getConfig().getInt("cache.refresh_interval", 30) * 20;
        refreshTask = new BukkitRunnable() {
            @Override
            public void run() {
                refreshCache();
            }
        };
        // The first run waits one full interval because the constructor has already filled the
        // cache.
        refreshTask.runTaskTimer(plugin, interval, interval);
    }

    public void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }
}
