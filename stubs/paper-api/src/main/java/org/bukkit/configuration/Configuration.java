// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.configuration;

/** The root section of a configuration; holds the defaults and the options. */
public class Configuration extends ConfigurationSection {
    Configuration defaults;
    protected ConfigurationOptions options;

    public Configuration() {
    }

    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions(this);
        }
        return options;
    }
}
