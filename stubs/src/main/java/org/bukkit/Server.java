// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server: one thread ticks 20 times a second and runs sync tasks and timers, async tasks run
 * on a pool. In Folia mode the worlds are cut into regions of 4x4 chunks, and a task or event for
 * a location runs on the server thread with that location's region marked current.
 */
public class Server {
    private final boolean folia;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final ThreadLocal<String> currentRegion = new ThreadLocal<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager(this);
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread thread = new Thread(this::tickLoop, "Server thread");
    private volatile boolean running = true;
    private volatile long currentTick;

    private final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return schedule(plugin, null, task, 0, 0);
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            Task handle = new Task(plugin, null, task, 0);
            async.execute(handle::run);
            return handle;
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return schedule(plugin, null, task, delay, period);
        }
    };

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Location where;
        final Runnable runnable;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Location where, Runnable runnable, long period) {
            this.plugin = plugin;
            this.where = where;
            this.runnable = runnable;
            this.period = period;
        }

        void run() {
            if (!cancelled) {
                try {
                    runIn(where, runnable);
                } catch (Throwable e) {
                    print("Task threw " + e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }
    }

    public Server(boolean folia) {
        this.folia = folia;
        Bukkit.setServer(this);
        thread.setDaemon(true);
        thread.start();
    }

    private void tickLoop() {
        while (running) {
            long start = System.nanoTime();
            currentTick++;
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                for (Task task : tasks) {
                    if (task.next <= currentTick) {
                        due.add(task);
                    }
                }
            }
            for (Task task : due) {
                task.run();
                if (task.period > 0) {
                    task.next = currentTick + task.period;
                } else {
                    task.cancel();
                }
            }
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            try {
                Thread.sleep(Math.max(1, sleep));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs a task on the server thread after delay ticks, then every period ticks when period is
     * above 0; with a location, in that location's region.
     */
    public BukkitTask schedule(Plugin plugin, Location where, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, where, runnable, period);
        synchronized (tasks) {
            task.next = currentTick + Math.max(1, delay);
            tasks.add(task);
        }
        return task;
    }

    /** Runs the action on the server thread, in the location's region when one is given, and waits for it. */
    public void sync(Location where, Runnable action) {
        if (Thread.currentThread() == thread) {
            runIn(where, action);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, where, () -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, 0, 0);
        done.join();
    }

    private void runIn(Location where, Runnable action) {
        String previous = currentRegion.get();
        currentRegion.set(where == null ? null : regionOf(where));
        try {
            action.run();
        } finally {
            currentRegion.set(previous);
        }
    }

    /** The region of 4x4 chunks, 64x64 blocks, that holds the location. */
    private static String regionOf(Location location) {
        return location.getWorld().getName() + ":" + (location.getBlockX() >> 6) + ":" + (location.getBlockZ() >> 6);
    }

    /** In Folia mode, whether the location lies in the region that the current thread runs; else whether this is the server thread. */
    public boolean isOwnedByCurrentRegion(Location location) {
        return folia ? regionOf(location).equals(currentRegion.get()) : Thread.currentThread() == thread;
    }

    public boolean isFolia() {
        return folia;
    }

    /** The world of that name, created empty on first use. */
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            new ArrayList<>(tasks).stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
        }
    }

    public String getName() {
        return "Bukkit stand-in";
    }

    public String getVersion() {
        return "1.0.0 (stand-in)";
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /** The online player of that name; a new one joins in world "world", not op. */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name, newName -> new Player(newName, new Location(getWorld("world"), 0.5, 64, 0.5)));
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line, the label first, for the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }

    /** Returns once that many ticks have passed on the server thread. */
    public void waitTicks(long ticks) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, null, () -> done.complete(null), ticks, 0);
        done.join();
    }

    /** The player leaves after PlayerQuitEvent; a later mention of the name joins a new player. */
    public void quit(Player player) {
        sync(player.getLocation(), () -> pluginManager.callEvent(new PlayerQuitEvent(player)));
        players.remove(player.getName());
    }

    /** Prints a console line without color codes. */
    public void print(String line) {
        System.out.println(line.replaceAll("§.", ""));
    }

    /** Disables the plugins, last enabled first, and stops the server thread. */
    public void shutdown() {
        List<Plugin> loaded = new ArrayList<>(pluginManager.getPlugins());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            Plugin plugin = loaded.get(i);
            sync(null, () -> pluginManager.disablePlugin(plugin));
        }
        running = false;
        async.shutdownNow();
    }
}
