// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit;

import org.bukkit.block.Block;

/** A 16x16 column of a world, addressed by chunk coordinates. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** x and z are 0 to 15 inside the chunk. */
    public Block getBlock(int x, int y, int z) {
        return world.getBlockAt((this.x << 4) + x, y, (this.z << 4) + z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
