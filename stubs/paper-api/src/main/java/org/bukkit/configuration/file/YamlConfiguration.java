// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read and written as YAML through SnakeYAML (block style, file order kept). */
public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.isFile()) {
            return configuration;
        }
        try {
            configuration.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException exception) {
            logger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (BufferedReader buffered = new BufferedReader(reader)) {
            configuration.loadFromString(buffered.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return configuration;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toPlainMap(this);
        if (options().copyDefaults() && getDefaults() != null) {
            addMissing(data, toPlainMap(getDefaults()));
        }
        StringBuilder text = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\\R", -1)) {
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            text.append('\n');
        }
        if (!data.isEmpty()) {
            text.append(yaml().dump(data));
        }
        return text.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        // The text's leading comment lines are not read back into options().header() here, as
        // Bukkit does on load.
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (value != null) {
                    set(String.valueOf(key), value);
                }
            });
        }
    }

    private static Map<String, Object> toPlainMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            result.put(key, value instanceof ConfigurationSection child ? toPlainMap(child) : value);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void addMissing(Map<String, Object> target, Map<String, Object> defaults) {
        defaults.forEach((key, value) -> {
            Object existing = target.get(key);
            if (existing == null) {
                target.put(key, value);
            } else if (existing instanceof Map<?, ?> existingMap && value instanceof Map<?, ?> defaultMap) {
                addMissing((Map<String, Object>) existingMap, (Map<String, Object>) defaultMap);
            }
        });
    }

    private static Yaml yaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is fixed at 2 here, whereas Bukkit takes it from options().indent().
        dumperOptions.setIndent(2);
        dumperOptions.setIndicatorIndent(2);
        dumperOptions.setIndentWithIndicator(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setAllowUnicode(true);
        // Default LoaderOptions keep SnakeYAML's alias and input-size limits, whereas Bukkit
        // raises both to Integer.MAX_VALUE.
        LoaderOptions loaderOptions = new LoaderOptions();
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    private static Logger logger() {
        return Bukkit.getServer() == null ? Logger.getLogger("Server") : Bukkit.getLogger();
    }
}
