// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Files under the plugin's data folder; the folder "" is the data folder itself. */
public interface IConfig {
    private static File dir(Plugin plugin, String folder) {
        return folder.isEmpty() ? plugin.getDataFolder() : new File(plugin.getDataFolder(), folder);
    }

    /** Reads <data folder>/<folder>/<name>.yml; null when it is absent or can't be read. */
    static YamlConfiguration loadConfig(Plugin plugin, String folder, String name) {
        File file = new File(dir(plugin, folder), name + ".yml");
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    static void createDir(Plugin plugin, String folder) {
        dir(plugin, folder).mkdirs();
    }

    /** Copies the jar's file <folder>/<fileName> into the data folder, over an old one only if replace. */
    static void createResource(Plugin plugin, String folder, String fileName, boolean replace) {
        try {
            plugin.saveResource(folder.isEmpty() ? fileName : folder + "/" + fileName, replace);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning(e.getMessage());
        }
    }
}
