// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A human: a name, the item in hand and the open menu. */
public abstract class HumanEntity extends Entity {
    private final String name;
    private volatile ItemStack itemInHand;
    private volatile Inventory openInventory;

    protected HumanEntity(String name, Location location) {
        super(location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The item in hand, an air stack when the hand is empty. */
    public ItemStack getItemInHand() {
        ItemStack item = itemInHand;
        return item == null ? new ItemStack(Material.AIR, 0, (short) 0) : item;
    }

    public void setItemInHand(ItemStack item) {
        itemInHand = item;
    }

    /** The open menu, or null. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Opens the menu, closing the one open before. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
    }

    /** Closes the open menu, if any, and calls InventoryCloseEvent. */
    public void closeInventory() {
        Inventory open = openInventory;
        if (open != null) {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, open));
            openInventory = null;
        }
    }
}
