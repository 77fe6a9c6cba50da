// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A position in a world; it reads the world's store, and equals any Block at the same place. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return getState().getType();
    }

    public byte getData() {
        return getState().getRawData();
    }

    public BlockState getState() {
        return world.getStateAt(x, y, z);
    }

    /**
     * Unlike Bukkit, which also drops the block's items, this stub only sets air and returns
     * whether anything but air stood there.
     */
    public boolean breakNaturally() {
        boolean wasBlock = getType() != Material.AIR;
        world.setBlock(x, y, z, BlockState.AIR);
        return wasBlock;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Block)) {
            return false;
        }
        Block other = (Block) o;
        return world == other.world && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " " + getState();
    }
}
