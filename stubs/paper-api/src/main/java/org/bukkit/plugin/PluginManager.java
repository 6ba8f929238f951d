// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.PluginClassLoader;

/** Loads, enables and disables the plugins, and runs their event handlers. */
public final class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private volatile List<RegisteredHandler> handlers = List.of();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        synchronized (plugins) {
            return plugins.get(name);
        }
    }

    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    public boolean isPluginEnabled(Plugin plugin) {
        synchronized (plugins) {
            return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
        }
    }

    /** Calls onDisable, marks the plugin disabled, cancels its tasks and unregisters its listeners. */
    public void disablePlugin(Plugin plugin) {
        PluginClassLoader loader = loaderOf(plugin);
        if (loader == null || !loader.isEnabled()) {
            return;
        }
        logger().info("Disabling " + plugin.getDescription().getFullName());
        loader.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable throwable) {
            logger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), throwable);
        }
        // This stub drops only the plugin's tasks and listeners; Bukkit also unregisters the
        // plugin's services and plugin messaging channels.
        server.getScheduler().cancelTasks(plugin);
        synchronized (this) {
            handlers = handlers.stream().filter(handler -> handler.plugin != plugin).toList();
        }
    }

    /** Registers every @EventHandler method (one Event parameter) of the listener. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here instead of IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<RegisteredHandler> added = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            method.setAccessible(true);
            added.add(new RegisteredHandler(plugin, listener, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled()));
        }
        synchronized (this) {
            List<RegisteredHandler> all = new ArrayList<>(handlers);
            all.addAll(added);
            all.sort(Comparator.comparing(RegisteredHandler::priority));
            handlers = List.copyOf(all);
        }
    }

    /** Runs the matching handlers by priority on the calling thread; a failing handler is logged and skipped. */
    public void callEvent(Event event) {
        // This stub has no thread check. Bukkit throws IllegalStateException when a synchronous
        // event is fired off the main thread, and Paper also throws it when an asynchronous one is
        // fired on the main thread.
        for (RegisteredHandler handler : handlers) {
            // This stub picks handlers by isInstance on the parameter type, while Bukkit
            // dispatches through the HandlerList of the event class, found by its static
            // getHandlerList method.
            if (!handler.eventType.isInstance(event)) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (Throwable throwable) {
                Throwable cause = throwable instanceof InvocationTargetException invocation ? invocation.getCause() : throwable;
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), cause);
            }
        }
    }

    // Stand-in runtime (used by the console).

    /** Loads plugins from jars or folders with a plugin.yml, in depend/softdepend order, and calls onLoad. */
    public void loadPlugins(List<File> sources) {
        Map<String, Candidate> candidates = new LinkedHashMap<>();
        for (File source : sources) {
            try {
                PluginDescriptionFile description = readDescription(source);
                if (candidates.containsKey(description.getName()) || getPlugin(description.getName()) != null) {
                    logger().severe("Could not load '" + source + "': ambiguous plugin name " + description.getName());
                    continue;
                }
                candidates.put(description.getName(), new Candidate(source, description));
            } catch (Exception exception) {
                logger().log(Level.SEVERE, "Could not load '" + source + "': invalid plugin.yml", exception);
            }
        }
        while (!candidates.isEmpty()) {
            Candidate next = candidates.values().stream()
                    .filter(candidate -> waitsForNone(candidate, candidates, true))
                    .findFirst()
                    .orElseGet(() -> candidates.values().stream()
                            .filter(candidate -> waitsForNone(candidate, candidates, false))
                            .findFirst()
                            .orElse(candidates.values().iterator().next()));
            candidates.remove(next.description.getName());
            load(next);
        }
    }

    public void enablePlugins() {
        for (Plugin plugin : getPlugins()) {
            enablePlugin(plugin);
        }
    }

    /** Disables the plugins in reverse load order. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int index = all.length - 1; index >= 0; index--) {
            disablePlugin(all[index]);
        }
    }

    /** The plugin.yml default of a permission node: "true", "false", "op" or "not op" ("false" when undeclared). */
    public String getPermissionDefault(String node) {
        return permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "false");
    }

    private void enablePlugin(Plugin plugin) {
        PluginClassLoader loader = loaderOf(plugin);
        if (loader == null || loader.isEnabled()) {
            return;
        }
        logger().info("Enabling " + plugin.getDescription().getFullName());
        loader.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable throwable) {
            logger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), throwable);
            disablePlugin(plugin);
        }
    }

    private void load(Candidate candidate) {
        PluginDescriptionFile description = candidate.description;
        for (String dependency : description.getDepend()) {
            if (getPlugin(dependency) == null) {
                logger().severe("Could not load '" + candidate.file + "': " + description.getName()
                        + " needs the missing plugin " + dependency);
                return;
            }
        }
        PluginClassLoader loader = null;
        try {
            loader = new PluginClassLoader(server, candidate.file, description, loaders);
            loaders.add(loader);
            Class<?> mainClass = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            logger().info("Loading " + description.getFullName());
            synchronized (plugins) {
                plugins.put(description.getName(), plugin);
            }
            plugin.onLoad();
            description.getPermissions().forEach((node, values) ->
                    permissionDefaults.put(node.toLowerCase(Locale.ROOT), permissionDefault(values.get("default"))));
            server.getCommandMap().registerAll(description.getName().toLowerCase(Locale.ROOT), PluginCommandYamlParser.parse(plugin));
        } catch (Throwable throwable) {
            Throwable cause = throwable instanceof InvocationTargetException invocation ? invocation.getCause() : throwable;
            logger().log(Level.SEVERE, "Could not load '" + candidate.file + "' (" + description.getName() + ")", cause);
            synchronized (plugins) {
                plugins.remove(description.getName());
            }
            if (loader != null) {
                loaders.remove(loader);
            }
        }
    }

    private static boolean waitsForNone(Candidate candidate, Map<String, Candidate> remaining, boolean withSoft) {
        List<String> dependencies = new ArrayList<>(candidate.description.getDepend());
        if (withSoft) {
            dependencies.addAll(candidate.description.getSoftDepend());
        }
        return dependencies.stream().noneMatch(remaining::containsKey);
    }

    private static PluginDescriptionFile readDescription(File source) throws Exception {
        if (source.isDirectory()) {
            try (Reader reader = Files.newBufferedReader(new File(source, "plugin.yml").toPath(), StandardCharsets.UTF_8)) {
                return new PluginDescriptionFile(reader);
            }
        }
        try (JarFile jar = new JarFile(source)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new IllegalArgumentException("no plugin.yml in " + source);
            }
            try (Reader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                return new PluginDescriptionFile(reader);
            }
        }
    }

    private static String permissionDefault(Object value) {
        String text = value == null ? "op" : value.toString().trim().toLowerCase(Locale.ROOT);
        // This stub turns unknown text into "false", while Bukkit rejects an unrecognised default
        // with an error when it reads plugin.yml permissions.
        return switch (text) {
            case "true" -> "true";
            case "op", "isop", "operator" -> "op";
            case "not op", "notop", "!op", "not operator", "!operator" -> "not op";
            default -> "false";
        };
    }

    private static PluginClassLoader loaderOf(Plugin plugin) {
        return plugin != null && plugin.getClass().getClassLoader() instanceof PluginClassLoader loader ? loader : null;
    }

    private Logger logger() {
        return server.getLogger();
    }

    private record Candidate(File file, PluginDescriptionFile description) {
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                                     EventPriority priority, boolean ignoreCancelled) {
    }
}
