// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.event.block;

/** How a player clicked: on a block or on the air. */
public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
