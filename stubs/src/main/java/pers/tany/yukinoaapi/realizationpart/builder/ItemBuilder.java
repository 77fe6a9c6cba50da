// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.realizationpart.builder;

import java.util.List;

import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.other.IString;

/** Builds on a copy of the given item; names and lore get their & color codes turned. */
public class ItemBuilder implements IItemBuilder {
    private final ItemStack item;

    public ItemBuilder(ItemStack item) {
        this.item = item.clone();
    }

    @Override
    public IItemBuilder setDisplayName(String name) {
        item.setDisplayName(IString.color(name));
        return this;
    }

    @Override
    public IItemBuilder addLore(String line) {
        item.getLore().add(IString.color(line));
        return this;
    }

    @Override
    public IItemBuilder addLoreAll(List<String> lines) {
        lines.forEach(this::addLore);
        return this;
    }

    @Override
    public ItemStack getItemStack() {
        return item.clone();
    }
}
