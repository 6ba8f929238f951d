// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of a plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /** Reads plugin.yml text; IllegalArgumentException when name, version or main is missing. */
    public PluginDescriptionFile(Reader reader) {
        // This stub reports problems as IllegalArgumentException or SnakeYAML's own exceptions,
        // while Bukkit reports them as the checked InvalidDescriptionException.
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // This stub keeps any non-blank name as written. Bukkit rejects names with characters
        // other than letters, digits, underscore, dot, hyphen and space, and turns spaces into
        // underscores.
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        this.description = map.get("description") == null ? null : map.get("description").toString();
        List<String> allAuthors = new ArrayList<>();
        if (map.get("author") != null) {
            allAuthors.add(map.get("author").toString());
        }
        allAuthors.addAll(stringList(map.get("authors")));
        this.authors = List.copyOf(allAuthors);
        this.depend = stringList(map.get("depend"));
        this.softDepend = stringList(map.get("softdepend"));
        this.commands = nestedMaps(map.get("commands"));
        this.permissions = nestedMaps(map.get("permissions"));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Node to its plugin.yml settings (such as "default"). */
    public Map<String, Map<String, Object>> getPermissions() {
        // This stub returns raw maps, while Bukkit's getPermissions returns a list of Permission
        // objects built from these entries.
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        }
        return value.toString();
    }

    private static List<String> stringList(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(entry -> list.add(String.valueOf(entry)));
        } else if (value != null) {
            list.add(value.toString());
        }
        return List.copyOf(list);
    }

    private static Map<String, Map<String, Object>> nestedMaps(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Map<String, Object> inner = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> values) {
                    values.forEach((key, innerValue) -> inner.put(String.valueOf(key), innerValue));
                }
                result.put(String.valueOf(entry.getKey()), inner);
            }
        }
        return result;
    }
}
