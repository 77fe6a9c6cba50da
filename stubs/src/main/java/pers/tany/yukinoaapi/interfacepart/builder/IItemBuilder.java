// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.builder;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface IItemBuilder {
    IItemBuilder setDisplayName(String name);

    IItemBuilder addLore(String line);

    IItemBuilder addLoreAll(List<String> lines);

    /** A copy of the item as built so far. */
    ItemStack getItemStack();
}
