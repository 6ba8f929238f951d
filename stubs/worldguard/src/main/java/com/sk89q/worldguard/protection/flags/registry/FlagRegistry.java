// Stand-in for the WorldGuard plug-in: only what GUI4ProtectionStones calls; not the real WorldGuard.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.sk89q.worldguard.protection.flags.Flag;

/** The registered flags, looked up by name ignoring case. */
public final class FlagRegistry {

    private final Map<String, Flag<?>> flags = new LinkedHashMap<>();

    public FlagRegistry(Collection<? extends Flag<?>> flags) {
        for (Flag<?> flag : flags) {
            if (this.flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
                throw new IllegalArgumentException("Flag registered twice: " + flag.getName());
            }
        }
    }

    /** The flag of that name, or null when none is registered under it. */
    public Flag<?> get(String name) {
        return name == null ? null : flags.get(name.toLowerCase(Locale.ROOT));
    }

    public int size() {
        return flags.size();
    }
}
