// Stand-in for YukiNoaAPI (pers.tany.yukinoaapi), a helper plugin, not the real one; see README.
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Scheduling that works alike on Bukkit and on Folia, where tasks run in a location's region. */
public interface IScheduler {
    /** A scheduled task that can be stopped. */
    interface Task {
        void cancel();
    }

    static boolean isFolia() {
        return Bukkit.getServer().isFolia();
    }

    static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** Runs on the thread that owns the location, on the next tick. */
    static void runAtLocation(Plugin plugin, Location location, Runnable task) {
        Bukkit.getServer().schedule(plugin, location, task, 0, 0);
    }

    /** Runs on the entity's thread after delay ticks, then every period ticks, until cancelled. */
    static Task runAtEntityTimer(Plugin plugin, Entity entity, Consumer<Task> task, long delay, long period) {
        Task[] handle = new Task[1];
        BukkitTask bukkitTask = Bukkit.getServer().schedule(plugin, entity.getLocation(),
                () -> task.accept(handle[0]), delay, period);
        handle[0] = bukkitTask::cancel;
        return handle[0];
    }

    static boolean isOwnedByCurrentRegion(Location location) {
        return Bukkit.isOwnedByCurrentRegion(location);
    }
}
