// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    /** Values missing here are then read from the given configuration. */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }
}
