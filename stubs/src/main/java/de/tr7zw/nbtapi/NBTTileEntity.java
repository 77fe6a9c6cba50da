// Stand-in for the item-NBT API (de.tr7zw.nbtapi), a helper plugin, not the real one; see README.
package de.tr7zw.nbtapi;

import java.util.Map;

import org.bukkit.block.BlockState;

/** Reads a block's tile NBT ("id", "subTileName"); a block without tile data throws. */
public class NBTTileEntity {
    private final Map<String, String> tile;

    public NBTTileEntity(BlockState state) {
        if (state.getTileNbt() == null) {
            throw new IllegalArgumentException("The block " + state.getType() + " has no tile entity");
        }
        this.tile = state.getTileNbt();
    }

    public boolean hasKey(String key) {
        return tile.containsKey(key);
    }

    /** The tag's text, or "" when absent. */
    public String getString(String key) {
        return tile.getOrDefault(key, "");
    }

    @Override
    public String toString() {
        return tile.toString();
    }
}
