// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit;

import org.bukkit.block.Block;

/** A point in a world. */
public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Unlike Bukkit's Location, this stub keeps no yaw or pitch, and its text leaves them out.
     */
    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Chunk getChunk() {
        return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
