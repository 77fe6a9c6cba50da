// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A sparse world: only blocks that are not air are stored. */
public class World {
    private final String name;
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** The stored state of a position, air when nothing is there. */
    public BlockState getStateAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), BlockState.AIR);
    }

    /** Sets a block; air removes it from the store. */
    public void setBlock(int x, int y, int z, BlockState state) {
        if (state.getType() == Material.AIR) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), state);
        }
    }
}
