// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: values by dotted path, in insertion (file) order; nested maps are
 * sections. Paths missing here fall back to the root's defaults in get, get*, getStringList,
 * getList and getConfigurationSection without an explicit default; contains and isSet look at the
 * configuration itself only.
 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String name;
    private final String path;

    /** The root section: only for Configuration. */
    protected ConfigurationSection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Only a Configuration can be a root section");
        }
        this.root = configuration;
        this.parent = null;
        this.name = "";
        this.path = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.parent = parent;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    /**
     * Defaults never add keys here, whereas in Bukkit, with copyDefaults on, getKeys also returns
     * the defaults' keys.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        // In Bukkit, contains(path) also counts defaults, and isSet counts them when copyDefaults
        // is on.
        return own(path) != null;
    }

    public boolean isSet(String path) {
        return own(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return resolve(path) instanceof ConfigurationSection;
    }

    public Object get(String path) {
        return resolve(path);
    }

    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    /** Sets a value (a Map becomes a section, a section is copied); null removes the path. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        // The separator is always '.' here, whereas Bukkit reads it from
        // options().pathSeparator().
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(section, key);
                section.map.put(key, child);
            }
            section = (ConfigurationSection) child;
            start = dot + 1;
        }
        String key = path.substring(start);
        if (value == null) {
            section.map.remove(key);
        } else {
            // Bukkit's set stores a Map or a section as the very object given, without wrapping or
            // copying it.
            section.map.put(key, wrap(section, key, value));
        }
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) own(path);
    }

    public String getString(String path) {
        // Lists, sections and other non-scalar values give null here, and give def in the overload
        // below, whereas Bukkit's getString returns toString() of any non-null value.
        return asString(resolve(path), null);
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value != null ? asString(value, def) : def;
    }

    public int getInt(String path) {
        return resolve(path) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return resolve(path) instanceof Number number ? number.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return resolve(path) instanceof Number number ? number.doubleValue() : 0.0;
    }

    public double getDouble(String path, double def) {
        return own(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return resolve(path) instanceof Boolean bool && bool;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean bool ? bool : def;
    }

    /** The list's scalar entries as strings; an empty list when the value is no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (resolve(path) instanceof List<?> list) {
            for (Object entry : list) {
                String text = asString(entry, null);
                if (text != null) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    public List<?> getList(String path) {
        return resolve(path) instanceof List<?> list ? list : null;
    }

    public List<?> getList(String path, List<?> def) {
        return own(path) instanceof List<?> list ? list : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return resolve(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getName() {
        return name;
    }

    public String getCurrentPath() {
        return path;
    }

    public ConfigurationSection getParent() {
        return parent;
    }

    public Configuration getRoot() {
        return root;
    }

    /** Sets a default of the root configuration (at this section's path). */
    public void addDefault(String path, Object value) {
        Configuration configuration = getRoot();
        if (configuration.defaults == null) {
            configuration.defaults = new Configuration();
        }
        configuration.defaults.set(fullPath(path), value);
    }

    public void setDefaults(Configuration defaults) {
        getRoot().defaults = defaults;
    }

    public Configuration getDefaults() {
        return getRoot().defaults;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', keys=" + map.keySet() + "]";
    }

    private Object own(String path) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            if (!(section.map.get(path.substring(start, dot)) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
            start = dot + 1;
        }
        return section.map.get(path.substring(start));
    }

    private Object resolve(String path) {
        Object value = own(path);
        if (value != null) {
            return value;
        }
        Configuration defaults = getRoot().defaults;
        return defaults == null || defaults == getRoot() ? null : defaults.get(fullPath(path));
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    private static String asString(Object value, String def) {
        if (value instanceof String text) {
            return text;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value.toString();
        }
        return def;
    }

    private static Object wrap(ConfigurationSection parent, String key, Object value) {
        if (value instanceof ConfigurationSection source) {
            ConfigurationSection copy = new ConfigurationSection(parent, key);
            source.map.forEach((childKey, childValue) -> copy.map.put(childKey, wrap(copy, childKey, childValue)));
            return copy;
        }
        if (value instanceof Map<?, ?> source) {
            ConfigurationSection section = new ConfigurationSection(parent, key);
            source.forEach((childKey, childValue) -> {
                if (childValue != null) {
                    section.set(String.valueOf(childKey), childValue);
                }
            });
            return section;
        }
        return value;
    }
}
