// Stand-in for the Paper API: part of the in-memory console server; not the real Paper server.
package org.bukkit.standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads one plugin from its own jar or folder. Its own classes come first (except the API and
 * java.*), then the server's loader, then the other plugins' loaders. Holds what JavaPlugin reads.
 */
public final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Server server;
    private final File file;
    private final PluginDescriptionFile description;
    private final List<PluginClassLoader> allLoaders;
    private final Logger logger;
    private volatile boolean enabled;
    private JavaPlugin plugin;

    public PluginClassLoader(Server server, File file, PluginDescriptionFile description, List<PluginClassLoader> allLoaders)
            throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        this.server = server;
        this.file = file;
        this.description = description;
        this.allLoaders = allLoaders;
        this.logger = new ConsoleLogger(description.getName(), server);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> type = loadClass(name, resolve, true);
        if (type == null) {
            throw new ClassNotFoundException(name);
        }
        return type;
    }

    private Class<?> loadClass(String name, boolean resolve, boolean searchOthers) {
        Class<?> type;
        synchronized (getClassLoadingLock(name)) {
            type = findLoadedClass(name);
            if (type == null && !isHostClass(name)) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not in this plugin
                }
            }
            if (type == null) {
                try {
                    type = getParent().loadClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not in the server
                }
            }
        }
        if (type == null && searchOthers) {
            for (PluginClassLoader other : allLoaders) {
                if (other != this && (type = other.loadClass(name, false, false)) != null) {
                    break;
                }
            }
        }
        if (type != null && resolve) {
            resolveClass(type);
        }
        return type;
    }

    private static boolean isHostClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("org.bukkit.") || name.startsWith("org.yaml.snakeyaml.");
    }

    /** A resource of this plugin's own jar or folder only (never the server's class path). */
    public URL findOwnResource(String name) {
        return findResource(name);
    }

    public Server getServer() {
        return server;
    }

    public File getFile() {
        return file;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Called by the JavaPlugin constructor; a loader makes one plugin only. */
    public void initialize(JavaPlugin javaPlugin) {
        if (plugin != null) {
            throw new IllegalStateException("Plugin already initialized: " + description.getName());
        }
        plugin = javaPlugin;
    }
}
