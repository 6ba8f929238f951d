// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.standin.PluginClassLoader;

/** Base of a plugin's main class; it must be made by the server's plugin loader. */
public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginClassLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        this.loader = pluginClassLoader;
        loader.initialize(this);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return loader.getDescription().getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loader.getDescription();
    }

    /** {@code <serverDir>/plugins/<name>/}; not created here. */
    @Override
    public final File getDataFolder() {
        return new File(loader.getServer().getPluginsFolder(), getName());
    }

    @Override
    public final Logger getLogger() {
        return loader.getLogger();
    }

    @Override
    public final Server getServer() {
        return loader.getServer();
    }

    @Override
    public final boolean isEnabled() {
        return loader.isEnabled();
    }

    protected final File getFile() {
        return loader.getFile();
    }

    /** A file of the plugin's own jar or folder, or null when it has none by that name. */
    @Override
    public final InputStream getResource(String filename) {
        URL url = loader.findOwnResource(filename.replace('\\', '/'));
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a file of the plugin's jar into the data folder; keeps an existing one unless replace. */
    public final void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getFile());
            }
            File outFile = new File(getDataFolder(), path);
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().severe("Could not save " + path + " to " + getDataFolder() + ": " + exception);
        }
    }

    /** A command this plugin declares in plugin.yml (by name or alias), or null. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand bare = getServer().getPluginCommand(alias);
        PluginCommand command = bare != null && bare.getPlugin() == this
                ? bare
                : getServer().getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        if (command == null || command.getPlugin() != this) {
            return null;
        }
        // Unlike Bukkit's JavaPlugin.getCommand, which returns any command owned by this plugin
        // that it finds under the alias or the plugin-prefixed alias, this stub also returns null
        // when that command's name is not a key, ignoring case, of the description's commands.
        boolean declared = getDescription().getCommands().keySet().stream()
                .anyMatch(declaredName -> declaredName.equalsIgnoreCase(command.getName()));
        return declared ? command : null;
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
