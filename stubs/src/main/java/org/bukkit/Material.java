// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit;

import java.util.Locale;

/** The materials the plugin names, a few to build with, and tile blocks with their default tile id. */
public enum Material {
    AIR(null), STONE(null), DIRT(null), STAINED_GLASS_PANE(null),
    CHEST("minecraft:chest"), FURNACE("minecraft:furnace"),
    /** A mod-style tile block whose tile NBT may also hold a subTileName. */
    BOTANIA_SPECIALFLOWER("botania:specialflower");

    private final String tileId;

    Material(String tileId) {
        this.tileId = tileId;
    }

    /** The id a newly set block of this material gets in its tile NBT, or null for a plain block. */
    public String getTileId() {
        return tileId;
    }

    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
