// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.register;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public interface IRegister {
    /** Sets the executor of the command that the plugin's plugin.yml declares under that name. */
    static void registerCommands(Plugin plugin, String name, CommandExecutor executor) {
        ((JavaPlugin) plugin).getCommand(name).setExecutor(executor);
    }

    static void registerEvents(Plugin plugin, Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, plugin);
    }
}
