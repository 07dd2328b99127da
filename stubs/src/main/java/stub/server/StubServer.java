// Stand-in for a Bukkit server (none can be had here): it hosts the plug-in for every run and test.
// It starts the LuckPerms stand-in, loads the plug-in that plugin.yml names and reads console lines;
// it prints what players are shown and told.
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import stub.luckperms.StubLuckPerms;

public class StubServer implements Server {
    private static final long NANOS_PER_TICK = 50_000_000L;

    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private LuckPerms luckPerms;
    private JavaPlugin plugin;

    /**
     * The server works in the given folder: plug-ins keep their data under plugins/NAME there.
     */
    public StubServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = message -> out.println("[console] " + message);
    }

    /**
     * Starts LuckPerms, then creates and enables the plug-in that plugin.yml describes.
     */
    @SuppressWarnings("unchecked")
    public void start() {
        Bukkit.setServer(this);
        luckPerms = StubLuckPerms.start();
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            String name = (String) description.get("name");
            for (String command : ((Map<String, Object>) description.get("commands")).keySet()) {
                commands.put(command, new Command());
            }
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(name, new File(folder, "plugins/" + name));
            plugin.onEnable();
            out.println("[server] Enabled " + name + " " + description.get("version"));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
    }

    /**
     * Disables the plug-in; its listeners go with it.
     */
    public void stop() {
        plugin.onDisable();
        HandlerList.unregisterAll();
        out.println("[server] Stopped");
    }

    /**
     * Runs one console line; false once the server has stopped.
     */
    public boolean run(String line) {
        out.println("> " + line);
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "click" -> click(getPlayer(words[1]), Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
                case "type" -> type(getPlayer(words[1]), line.trim().split(" ", 3));
                case "close" -> getPlayer(words[1]).closeInventory();
                case "lp" -> lp(words);
                case "stop" -> {
                    stop();
                    return false;
                }
                case "" -> {
                }
                default -> {
                    if (words[0].startsWith("/")) {
                        dispatch(console, line.trim().substring(1));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        dispatch(getPlayer(words[0]), line.trim().substring(words[0].length()).trim().substring(1));
                    } else {
                        out.println("Unknown line. Lines: join NAME, quit NAME, NAME /COMMAND, /COMMAND, "
                                + "click NAME SLOT [left|right], type NAME TEXT, close NAME, "
                                + "lp user|group NAME permission set NODE [true|false], stop");
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("Cannot run '" + line + "': " + e);
        }
        return true;
    }

    /**
     * Advances the server clock; due tasks run.
     */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public Player getPlayer(String name) {
        Player player = players.get(name);
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    /**
     * As LuckPerms does, a player who joins gets their user loaded.
     */
    private void join(String name) {
        // No PlayerJoinEvent is called here, while Bukkit fires one for each joining player, so
        // plug-in listeners are not told of the join.
        Player player = players.computeIfAbsent(name, n -> new Player(n, out));
        player.setOnline(true);
        luckPerms.getUserManager().loadUser(player.getUniqueId(), name);
        out.println("[server] " + name + " joined");
    }

    private void quit(String name) {
        Player player = getPlayer(name);
        player.closeInventory();
        // No PlayerQuitEvent is called either, unlike Bukkit, which fires one when a player
        // leaves.
        player.setOnline(false);
        luckPerms.getUserManager().cleanupUser(luckPerms.getUserManager().getUser(player.getUniqueId()));
        out.println("[server] " + name + " left");
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        // The command goes straight to onCommand. Bukkit first checks any permission that
        // plugin.yml sets for the command, and it also registers the command's aliases. Neither
        // happens here, so only the command's own name is found, and every sender gets through.
        plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * As on a server, an item whose click no handler cancels is taken out of the inventory.
     */
    private void click(Player player, int slot, boolean rightClick) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) {
            throw new IllegalArgumentException(player.getName() + " has no inventory open");
        }
        ItemStack item = inventory.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(inventory, slot, rightClick);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && item != null) {
            // A right click still takes the whole item out. On a real server, a right click picks
            // up only half the stack.
            inventory.setItem(slot, null);
            out.println("[" + player.getName() + "] takes " + item + " out of slot " + slot);
        }
    }

    /**
     * Renames the anvil's left item into its output slot, as typing into an anvil does. The anvil
     * is the only 3-slot inventory.
     */
    private void type(Player player, String[] words) {
        Inventory anvil = player.getOpenInventory();
        if (anvil == null || anvil.getSize() != 3) {
            throw new IllegalArgumentException(player.getName() + " has no anvil open");
        }
        ItemStack renamed = new ItemStack(anvil.getItem(0).getType());
        ItemMeta meta = renamed.getItemMeta();
        meta.setDisplayName(words.length > 2 ? words[2] : "");
        renamed.setItemMeta(meta);
        // The output is set directly, and no PrepareAnvilEvent is called. Bukkit fires that event
        // when the anvil's contents change, which lets plug-ins alter or clear the result.
        anvil.setItem(2, renamed);
    }

    /**
     * lp user|group NAME permission set NODE [true|false]: as LuckPerms' own command, it replaces a
     * global node with the same key.
     */
    private void lp(String[] words) {
        if (words.length < 6 || !words[3].equals("permission") || !words[4].equals("set")) {
            throw new IllegalArgumentException("use lp user|group NAME permission set NODE [true|false]");
        }
        PermissionHolder holder;
        if (words[1].equals("user")) {
            Player player = players.get(words[2]);
            if (player == null) {
                throw new IllegalArgumentException(words[2] + " has never joined");
            }
            holder = luckPerms.getUserManager().loadUser(player.getUniqueId(), words[2]).join();
        } else {
            holder = luckPerms.getGroupManager().getGroup(words[2]);
            if (holder == null) {
                throw new IllegalArgumentException("no group " + words[2]);
            }
        }
        Node node = Node.builder(words[5]).value(words.length < 7 || Boolean.parseBoolean(words[6])).build();
        for (Node held : holder.getNodes()) {
            if (held.getKey().equals(node.getKey()) && held.getContexts().isEmpty()) {
                holder.data().remove(held);
            }
        }
        holder.data().add(node);
        out.println("[LuckPerms] " + words[2] + ": " + node.getKey() + " set to " + node.getValue());
    }

    /**
     * Starts the server in the folder given (server by default) and reads console lines from
     * standard input; its clock ticks 20 times a second between them.
     */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("Console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime() + NANOS_PER_TICK;
        String line;
        do {
            line = lines.poll(NANOS_PER_TICK, TimeUnit.NANOSECONDS);
            for (; System.nanoTime() - nextTick >= 0; nextTick += NANOS_PER_TICK) {
                server.tick(1);
            }
        } while (line == null || server.run(line));
    }
}
