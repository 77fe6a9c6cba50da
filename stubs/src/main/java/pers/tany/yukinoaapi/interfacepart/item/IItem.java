// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.item;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface IItem {
    /** True for null, air or an amount below one. */
    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    static boolean isEmptyHand(Player player) {
        return isEmpty(player.getItemInHand());
    }

    /** The display name, else the material's name. */
    static String getName(ItemStack item) {
        return item.getDisplayName() != null ? item.getDisplayName() : item.getType().name();
    }
}
