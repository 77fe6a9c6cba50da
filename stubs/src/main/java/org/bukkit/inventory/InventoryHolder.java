// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.inventory;

/** What owns a menu. */
public interface InventoryHolder {
    Inventory getInventory();
}
