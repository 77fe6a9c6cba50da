// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.realizationpart.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;

public final class GlassPaneUtil {
    private GlassPaneUtil() {
    }

    /** A builder on one stained glass pane of the color's data value (0 white, 11 blue, 14 red). */
    public static IItemBuilder getStainedGlass(int color) {
        return new ItemBuilder(new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) color));
    }
}
