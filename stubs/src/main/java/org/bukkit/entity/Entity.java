// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** Something with a place in a world. */
public abstract class Entity {
    private volatile Location location;

    protected Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        location = target;
        return true;
    }
}
