// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Holds, enables and disables plugins, and passes events to the registered handlers. */
public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private static final class Handler {
        final Listener listener;
        final Method method;
        final EventHandler annotation;
        final Plugin plugin;

        Handler(Listener listener, Method method, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.annotation = method.getAnnotation(EventHandler.class);
            this.plugin = plugin;
        }
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    public List<Plugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** The plugin of that name, enabled or not, or null. */
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Opens a plugin jar, or a folder of built classes, reads its plugin.yml, registers the
     * commands it declares and creates its main class with the data folder <pluginsFolder>/<name>.
     */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(File file, File pluginsFolder, ClassLoader parent) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, parent);
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        Map<String, Object> yaml;
        try (InputStream in = pluginYml.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yaml.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        // Here the declared commands are registered at load, before the plugin is enabled; Bukkit
        // registers them when it enables the plugin.
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) yaml.get("commands");
        if (commands != null) {
            commands.forEach((name, entry) -> {
                Map<String, Object> values = entry == null ? Map.of() : entry;
                Object aliases = values.getOrDefault("aliases", List.of());
                server.registerCommand(new PluginCommand(name,
                        aliases instanceof List ? (List<String>) aliases : List.of(String.valueOf(aliases)),
                        (String) values.get("usage"), plugin));
            });
        }
        return plugin;
    }

    /** Adds the plugin, once, and runs its onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        // This stub has no check that the plugin is already enabled, so every call prints and
        // calls setEnabled(true) again; Bukkit does nothing for an enabled plugin.
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Calls onDisable, then drops the plugin's handlers and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.print("[" + plugin.getName() + "] Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
            handlers.removeIf(handler -> handler.plugin == plugin);
            server.cancelTasks(plugin);
        }
    }

    /** Registers every public @EventHandler method of the listener that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, and a disabled plugin is accepted; Bukkit also
        // registers non-public handlers declared on the listener class, and it throws for a plugin
        // that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    /** Runs the handlers for the event in priority order; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Handler handler : ordered) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable
                    && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.print("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
