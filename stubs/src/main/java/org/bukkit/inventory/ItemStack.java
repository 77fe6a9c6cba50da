// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** An item: material, data value, amount, display name, lore and NBT tags. */
public class ItemStack implements Cloneable {
    private Material type;
    private short durability;
    private int amount;
    private String displayName;
    private List<String> lore = new ArrayList<>();
    private Map<String, String> tags = new LinkedHashMap<>();

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public Material getType() {
        return type;
    }

    public short getDurability() {
        return durability;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The custom name, or null. */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The lore lines, changeable in place. */
    public List<String> getLore() {
        return lore;
    }

    /** The NBT string tags, changeable in place. */
    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.lore = new ArrayList<>(lore);
            copy.tags = new LinkedHashMap<>(tags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return type + ":" + durability + " x" + amount + (displayName == null ? "" : " name=" + displayName)
                + (lore.isEmpty() ? "" : " lore=" + lore) + (tags.isEmpty() ? "" : " nbt=" + tags);
    }
}
