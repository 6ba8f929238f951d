// Stand-in for the Paper API: only what this project calls; not the real Paper server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    static {
        // Only these eight keys exist here, so other vanilla enchantment keys give null.
        for (String key : new String[] {"unbreaking", "mending", "efficiency", "sharpness", "protection", "fortune", "silk_touch", "luck_of_the_sea"}) {
            NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
            BY_KEY.put(namespacedKey, new Enchantment(namespacedKey));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
