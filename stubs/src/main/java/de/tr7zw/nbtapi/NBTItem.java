// Stand-in for the item-NBT API (de.tr7zw.nbtapi), a helper plugin, not the real one; see README.
package de.tr7zw.nbtapi;

import org.bukkit.inventory.ItemStack;

/** Reads an item's NBT string tags. */
public class NBTItem {
    private final ItemStack item;

    public NBTItem(ItemStack item) {
        this.item = item;
    }

    public boolean hasKey(String key) {
        return item.getTags().containsKey(key);
    }

    /** The tag's text, or "" when absent. */
    public String getString(String key) {
        return item.getTags().getOrDefault(key, "");
    }
}
