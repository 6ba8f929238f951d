/*
 * Makes an item's meta glow or stop glowing in two ways at once: through the API's enchantment
 * glint override when the server offers it, and by adding or removing a level-1 unbreaking
 * enchantment whose tooltip line is hidden. The override method and the enchantment are each
 * looked up once, when the class loads, and kept in static fields. applyGlow is the only public
 * entry point.
 */
package me.galveren.gui4protectionstones.util;

import java.lang.reflect.Method;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemGlowUtil {
    @SuppressWarnings("deprecation")
    private static final Enchantment GLOW_ENCHANTMENT = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
    /**
     * Null when ItemMeta has no one-argument setEnchantmentGlintOverride taking Boolean or
     * boolean; setGlintOverride then does nothing and the glow rests on the enchantment alone.
     */
    private static final Method GLINT_OVERRIDE_METHOD = findGlintOverrideMethod();

    public static void applyGlow(ItemMeta meta, boolean glow) {
        if (meta == null)
            return;
        setGlintOverride(meta, glow);
        // HIDE_ENCHANTS keeps the added enchantment out of the tooltip, so only the glint shows.
        if (glow) {
            if (GLOW_ENCHANTMENT != null)
                meta.addEnchant(GLOW_ENCHANTMENT, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        } else {
            if (GLOW_ENCHANTMENT != null)
                meta.removeEnchant(GLOW_ENCHANTMENT);
            meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
    }

    private static void setGlintOverride(ItemMeta meta, boolean glow) {
        if (GLINT_OVERRIDE_METHOD == null)
            return;
        try {
            Class<?> parameterType = GLINT_OVERRIDE_METHOD.getParameterTypes()[0];
            // Method.invoke receives a Boolean in both branches and unwraps it when the parameter
            // is primitive.
            Object value = parameterType == boolean.class ? glow : Boolean.valueOf(glow);
            // Reflective failures are swallowed so the enchantment step in applyGlow still runs.
            GLINT_OVERRIDE_METHOD.invoke(meta, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    // Looked up reflectively so the plugin still runs on servers whose API lacks the glint override.
    private static Method findGlintOverrideMethod() {
        // getMethods includes inherited public methods, and the first name-and-type match is
        // returned.
        for (Method method : ItemMeta.class.getMethods()) {
            if (!method.getName().equals("setEnchantmentGlintOverride") || method.getParameterCount() != 1)
                continue;
            Class<?> parameterType = method.getParameterTypes()[0];
            if (parameterType == Boolean.class || parameterType == boolean.class)
                return method;
        }
        return null;
    }

    private ItemGlowUtil() {
    }
}
