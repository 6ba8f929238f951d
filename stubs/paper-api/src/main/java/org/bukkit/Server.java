// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.standin.ConsoleLogger;
import org.bukkit.standin.ServerScheduler;

/** The in-memory server: players, one world, plugins, commands, scheduler and the console output. */
public final class Server {
    private static final Pattern COLOR_CODE = Pattern.compile("§.?");

    private final File directory;
    private final PrintStream out;
    private final Logger logger;
    private final ConsoleCommandSender consoleSender;
    private final World world;
    private final SimpleCommandMap commandMap;
    private final ServerScheduler scheduler;
    private final PluginManager pluginManager;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Map<UUID, Map<String, Boolean>> grantedPermissions = new ConcurrentHashMap<>();

    /**
     * In Bukkit, Server is an interface that the server software implements; here it is one
     * concrete class built from a folder and an output stream.
     */
    public Server(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        this.logger = new ConsoleLogger("Server", this);
        this.consoleSender = new ConsoleCommandSender(this);
        this.world = new World(this, "world");
        this.commandMap = new SimpleCommandMap(this);
        this.scheduler = new ServerScheduler();
        this.pluginManager = new PluginManager(this);
    }

    public String getName() {
        return "Paper";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    /**
     * Always false; a real server answers with its online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    /**
     * Returns a copy taken under the lock, so later joins and quits don't show in it, whereas
     * Paper hands out a live read-only view.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(UUID uuid) {
        synchronized (players) {
            return players.get(uuid);
        }
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player online = getPlayer(uuid);
        if (online != null) {
            return online;
        }
        synchronized (players) {
            return new CachedPlayer(uuid, knownNames.get(uuid));
        }
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        synchronized (players) {
            for (Map.Entry<UUID, String> entry : knownNames.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name)) {
                    return new CachedPlayer(entry.getKey(), entry.getValue());
                }
            }
        }
        return null;
    }

    /**
     * Matches the single world by its exact name, whereas Paper looks worlds up ignoring case.
     */
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public Logger getLogger() {
        return logger;
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    /** Sends the command tree to the clients; the stand-in has no clients, so there is nothing to send. */
    public void syncCommands() {
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    // Stand-in runtime (used by org.bukkit.standin and the API classes).

    /** The scheduler with the main thread's controls (start, callOnMain, awaitTicks, shutdown). */
    public ServerScheduler getServerScheduler() {
        return scheduler;
    }

    public File getPluginsFolder() {
        return new File(directory, "plugins");
    }

    /** Prints one console line per text line, colour codes removed. */
    public void print(String text) {
        String plain = COLOR_CODE.matcher(String.valueOf(text)).replaceAll("");
        synchronized (out) {
            for (String line : plain.split("\\R", -1)) {
                out.println(line);
            }
            out.flush();
        }
    }

    public void addPlayer(Player player) {
        synchronized (players) {
            players.put(player.getUniqueId(), player);
            knownNames.put(player.getUniqueId(), player.getName());
        }
    }

    public void removePlayer(Player player) {
        synchronized (players) {
            players.remove(player.getUniqueId());
        }
    }

    public void setPermission(UUID uuid, String node, boolean value) {
        grantedPermissions.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>()).put(node.toLowerCase(Locale.ROOT), value);
    }

    /** Op has all; else a node set with setPermission; else the plugin.yml default of the node. */
    public boolean hasPermission(Player player, String node) {
        // Child permissions are not followed here, unlike Bukkit's permission handling, where
        // granting a parent node also sets its children.
        if (player.isOp()) {
            return true;
        }
        String key = node.toLowerCase(Locale.ROOT);
        Boolean granted = grantedPermissions.getOrDefault(player.getUniqueId(), Map.of()).get(key);
        if (granted != null) {
            return granted;
        }
        return switch (pluginManager.getPermissionDefault(key)) {
            case "true" -> true;
            case "not op" -> true;
            default -> false;
        };
    }

    private final class CachedPlayer implements OfflinePlayer {
        private final UUID uuid;
        private final String name;

        private CachedPlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            return Server.this.getPlayer(uuid);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof OfflinePlayer player && uuid.equals(player.getUniqueId());
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }

        @Override
        public String toString() {
            return "OfflinePlayer{" + Objects.toString(name, uuid.toString()) + "}";
        }
    }
}
