// Stand-in for the Paper API: part of the in-memory console server; not the real Paper server.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;

/**
 * The in-memory server's console: starts the server with its plugins, then runs one line at a
 * time on the main thread (chat on a chat thread) and returns when the line's work is done.
 */
public final class Console {
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final File serverDir;
    private final List<File> plugins;
    private final PrintStream out;
    private final AtomicInteger chatThreads = new AtomicInteger(1);
    private Server server;
    private boolean started;
    private boolean stopped;

    public Console(File serverDir, List<File> plugins, PrintStream out) {
        this.serverDir = serverDir.getAbsoluteFile();
        this.plugins = List.copyOf(plugins);
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-server.jar <serverDir> [pluginJarOrFolder ...]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        List<File> plugins = Arrays.stream(args).skip(1).map(File::new).toList();
        Console console = new Console(new File(args[0]), plugins, out);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.isStopped() && (line = in.readLine()) != null) {
            console.execute(line);
        }
        console.stop();
        System.exit(0);
    }

    /** Loads every jar in {@code <serverDir>/plugins/} plus the given jars or folders, then enables them. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        File pluginsFolder = new File(serverDir, "plugins");
        pluginsFolder.mkdirs();
        server = new Server(serverDir, out);
        Bukkit.setServer(server);
        server.getServerScheduler().start();
        server.getServerScheduler().callOnMain(() -> {
            List<File> sources = new ArrayList<>();
            File[] jars = pluginsFolder.listFiles((folder, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
            if (jars != null) {
                Arrays.sort(jars);
                sources.addAll(Arrays.asList(jars));
            }
            sources.addAll(plugins);
            server.getLogger().info("Starting the stand-in server in " + serverDir);
            server.getPluginManager().loadPlugins(sources);
            server.getPluginManager().enablePlugins();
            long enabled = Arrays.stream(server.getPluginManager().getPlugins()).filter(plugin -> plugin.isEnabled()).count();
            server.getLogger().info("Done: " + enabled + " of " + server.getPluginManager().getPlugins().length + " plugins enabled");
        });
    }

    /** Runs one console line and returns when its work is done (for "wait N", after N ticks). */
    public void execute(String line) {
        synchronized (this) {
            if (!started) {
                throw new IllegalStateException("Console not started");
            }
            if (stopped) {
                return;
            }
        }
        String raw = line.replace("\r", "").stripLeading();
        String trimmed = raw.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        String first = words[0];
        if (first.length() > 1 && first.endsWith(":") && !first.startsWith("/")) {
            String name = first.substring(0, first.length() - 1);
            String text = trimmed.substring(first.length()).strip();
            if (text.startsWith("/")) {
                onMain(trimmed, () -> playerCommand(name, text.substring(1)));
            } else {
                chat(name, text);
            }
            return;
        }
        switch (first.toLowerCase(Locale.ROOT)) {
            case "stop" -> stop();
            case "wait" -> {
                Long ticks = number(words, 1);
                if (ticks != null) {
                    server.getServerScheduler().awaitTicks(ticks);
                }
            }
            default -> onMain(trimmed, () -> run(raw, words));
        }
    }

    /** Disables the plugins and stops the main thread; harmless when called again. */
    public void stop() {
        synchronized (this) {
            if (!started || stopped) {
                return;
            }
            stopped = true;
        }
        server.getLogger().info("Stopping the server");
        server.getServerScheduler().callOnMain(() -> server.getPluginManager().disablePlugins());
        server.getServerScheduler().shutdown();
        server.getLogger().info("Server stopped");
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public Server getServer() {
        return server;
    }

    private void run(String raw, String[] words) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words);
            case "quit" -> withPlayer(words, this::quit);
            case "perm" -> perm(words);
            case "tab" -> tab(raw, words);
            case "click" -> click(words);
            case "close" -> withPlayer(words, player -> {
                if (player.getOpenInventory() == null) {
                    warn(player.getName() + " has no open inventory");
                } else {
                    player.closeInventory();
                }
            });
            case "move" -> move(words);
            case "show" -> withPlayer(words, player -> {
                InventoryView view = player.getOpenInventory();
                if (view == null) {
                    warn(player.getName() + " has no open inventory");
                } else {
                    server.print(InventoryPrinter.describe(player.getName(), view));
                }
            });
            default -> {
                String commandLine = raw.strip().startsWith("/") ? raw.strip().substring(1) : raw.strip();
                if (!server.getCommandMap().dispatch(server.getConsoleSender(), commandLine)) {
                    server.getConsoleSender().sendMessage(UNKNOWN_COMMAND);
                }
            }
        }
    }

    private void join(String[] words) {
        if (words.length < 2) {
            warn("Usage: join NAME [op]");
            return;
        }
        if (server.getPlayerExact(words[1]) != null) {
            warn(words[1] + " is already online");
            return;
        }
        Player player = new Player(server, words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
        server.addPlayer(player);
        server.getLogger().info(player.getName() + " joined the game" + (player.isOp() ? " (op)" : ""));
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        player.closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        server.removePlayer(player);
        player.setOnline(false);
        server.getLogger().info(player.getName() + " left the game");
    }

    private void perm(String[] words) {
        if (words.length < 3) {
            warn("Usage: perm NAME NODE [true|false]");
            return;
        }
        Player online = server.getPlayerExact(words[1]);
        String name = online == null ? words[1] : online.getName();
        boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
        server.setPermission(Player.offlineUuid(name), words[2], value);
        server.getLogger().info("Permission " + words[2] + " set to " + value + " for " + name);
    }

    private void tab(String raw, String[] words) {
        int slash = raw.indexOf('/');
        if (words.length < 3 || slash < 0) {
            warn("Usage: tab NAME /COMMAND ARGS");
            return;
        }
        CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : server.getPlayerExact(words[1]);
        if (sender == null) {
            warn("No player named " + words[1] + " is online");
            return;
        }
        List<String> completions = server.getCommandMap().tabComplete(sender, raw.substring(slash + 1));
        server.print("[" + sender.getName() + "] tab:" + (completions.isEmpty() ? "" : " " + String.join(", ", completions)));
    }

    private void click(String[] words) {
        Long slot = number(words, 2);
        if (slot == null) {
            return;
        }
        ClickType type;
        try {
            type = switch (words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "left") {
                case "left" -> ClickType.LEFT;
                case "right" -> ClickType.RIGHT;
                case "shift" -> ClickType.SHIFT_LEFT;
                default -> ClickType.valueOf(words[3].toUpperCase(Locale.ROOT));
            };
        } catch (IllegalArgumentException exception) {
            warn("Unknown click type " + words[3] + " (left, right or shift)");
            return;
        }
        withPlayer(words, player -> {
            InventoryView view = player.getOpenInventory();
            if (view == null) {
                warn(player.getName() + " has no open inventory; click ignored");
                return;
            }
            server.getPluginManager().callEvent(new InventoryClickEvent(view, slot.intValue(), type));
        });
    }

    private void move(String[] words) {
        if (words.length < 5) {
            warn("Usage: move NAME X Y Z");
            return;
        }
        double x;
        double y;
        double z;
        try {
            x = Double.parseDouble(words[2]);
            y = Double.parseDouble(words[3]);
            z = Double.parseDouble(words[4]);
        } catch (NumberFormatException exception) {
            warn("Not a coordinate: " + String.join(" ", Arrays.asList(words).subList(2, 5)));
            return;
        }
        withPlayer(words, player -> {
            Location from = player.getLocation();
            Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getTo() != null) {
                player.setLocation(event.getTo());
            }
        });
    }

    private void playerCommand(String name, String commandLine) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            warn("No player named " + name + " is online");
            return;
        }
        if (!server.getCommandMap().dispatch(player, commandLine)) {
            player.sendMessage(UNKNOWN_COMMAND);
        }
    }

    /** Fires AsyncPlayerChatEvent on a chat thread, broadcasts the line unless cancelled, then waits one tick. */
    private void chat(String name, String text) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            warn("No player named " + name + " is online");
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // Unlike the real server, which builds the line from the event's format and
                    // sends it only to the event's recipients, this stub ignores both and sends
                    // "<name> message" to every online player.
                    String message = "<" + player.getName() + "> " + event.getMessage();
                    for (Player online : server.getOnlinePlayers()) {
                        online.sendMessage(message);
                    }
                }
            } catch (Throwable throwable) {
                server.getLogger().log(Level.SEVERE, "Chat of " + player.getName() + " failed", throwable);
            }
        }, "Async Chat Thread - #" + chatThreads.getAndIncrement());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return;
        }
        server.getServerScheduler().awaitTicks(1);
    }

    private void withPlayer(String[] words, java.util.function.Consumer<Player> action) {
        if (words.length < 2) {
            warn("Usage: " + words[0] + " NAME ...");
            return;
        }
        Player player = server.getPlayerExact(words[1]);
        if (player == null) {
            warn("No player named " + words[1] + " is online");
            return;
        }
        action.accept(player);
    }

    private Long number(String[] words, int index) {
        try {
            return Long.parseLong(words[index]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            warn("Expected a number in: " + String.join(" ", words));
            return null;
        }
    }

    private void onMain(String line, Runnable work) {
        server.getServerScheduler().callOnMain(() -> {
            try {
                work.run();
            } catch (Throwable throwable) {
                server.getLogger().log(Level.SEVERE, "Console line failed: " + line, throwable);
            }
        });
    }

    private void warn(String message) {
        server.getLogger().warning(message);
    }
}
