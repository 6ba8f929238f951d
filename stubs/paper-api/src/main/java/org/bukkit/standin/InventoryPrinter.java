// Stand-in for the Paper API: part of the in-memory console server; not the real Paper server.
package org.bukkit.standin;

import java.util.List;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Console text of an open inventory: a title line, then one line a filled slot. */
public final class InventoryPrinter {
    private InventoryPrinter() {
    }

    public static String describe(String playerName, InventoryView view) {
        StringBuilder text = new StringBuilder();
        text.append('[').append(playerName).append("] opened \"").append(view.getTitle()).append("\" (")
                .append(view.getTopInventory().getSize()).append(')');
        ItemStack[] contents = view.getTopInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType() == null || item.getType().isAir()) {
                continue;
            }
            text.append('\n').append("  #").append(slot).append(' ').append(item.getType().name());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            List<String> lore = meta == null ? null : meta.getLore();
            if (lore != null) {
                for (String line : lore) {
                    text.append(" | ").append(line);
                }
            }
            if (meta != null && glows(meta)) {
                text.append(" [glow]");
            }
        }
        return text.toString();
    }

    /** The glint override when set, else whether the meta has an enchantment. */
    private static boolean glows(ItemMeta meta) {
        Boolean override = meta.getEnchantmentGlintOverride();
        return override != null ? override : meta.hasEnchants();
    }
}
