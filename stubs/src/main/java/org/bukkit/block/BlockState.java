// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/** An unchanging snapshot of a block: its type, data value and tile NBT (null for no tile). */
public class BlockState {
    public static final BlockState AIR = new BlockState(Material.AIR, (byte) 0, null);

    private final Material type;
    private final byte data;
    private final Map<String, String> tile;

    /** A tile material gets the tile NBT id of its material when tile is null. */
    public BlockState(Material type, byte data, Map<String, String> tile) {
        this.type = type;
        this.data = data;
        if (tile == null && type.getTileId() != null) {
            tile = new LinkedHashMap<>();
            tile.put("id", type.getTileId());
        }
        this.tile = tile == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(tile));
    }

    public Material getType() {
        return type;
    }

    public byte getRawData() {
        return data;
    }

    /** The tile NBT, or null for a block without tile data. */
    public Map<String, String> getTileNbt() {
        return tile;
    }

    @Override
    public String toString() {
        return type + ":" + data + (tile == null ? "" : " " + tile);
    }
}
