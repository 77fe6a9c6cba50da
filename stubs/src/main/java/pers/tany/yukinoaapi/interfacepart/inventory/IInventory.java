// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.inventory;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

public interface IInventory {
    /** Opens the holder's inventory for the player on the player's thread. */
    static void openInventory(InventoryHolder holder, Player player) {
        Bukkit.getServer().schedule(null, player.getLocation(), () -> player.openInventory(holder.getInventory()), 0, 0);
    }
}
