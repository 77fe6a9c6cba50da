// Stand-in for a Bukkit/Spigot/Folia server program, not the real one: the example host that
// loads the plugin jars of ./plugins and takes console lines; see README.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Runs console lines against a server: commands, players, blocks, clicks and menus. */
public class ExampleHost {
    private final Server server;

    public ExampleHost(Server server) {
        this.server = server;
    }

    /** Starts the server (--folia for Folia mode), enables ./plugins/*.jar, then reads standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Arrays.asList(args).contains("--folia"));
        File pluginsFolder = new File("plugins");
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            Plugin plugin = server.getPluginManager().loadPlugin(jar, pluginsFolder, ExampleHost.class.getClassLoader());
            server.sync(null, () -> server.getPluginManager().enablePlugin(plugin));
        }
        ExampleHost host = new ExampleHost(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.execute(line)) {
            // one console line at a time
        }
        server.shutdown();
        System.exit(0);
    }

    /** Runs one console line; false once it is stop. Errors in the line are printed. */
    public boolean execute(String line) {
        String[] t = line.trim().split("\\s+");
        // Lines starting with # are skipped here, while a real server console would pass such a
        // line on as a command.
        if (t[0].isEmpty() || t[0].startsWith("#")) {
            return true;
        }
        server.print("> " + line.trim());
        try {
            return run(t, line.trim());
        } catch (Exception e) {
            server.print("Error: " + e);
            return true;
        }
    }

    private boolean run(String[] t, String line) throws Exception {
        switch (t[0]) {
            case "stop":
                return false;
            case "wait":
                server.waitTicks(Long.parseLong(t[1]));
                break;
            case "as": {
                Player player = server.getPlayer(t[1]);
                String command = line.substring(line.indexOf(t[2], t[0].length() + t[1].length() + 1));
                server.sync(player.getLocation(), () -> server.dispatchCommand(player, command));
                break;
            }
            // Unlike the server's own op command, which takes only a player name, this one takes a
            // player and true or false and sets the flag directly.
            case "op":
                server.getPlayer(t[1]).setOp(Boolean.parseBoolean(t[2]));
                break;
            case "perm":
                server.getPlayer(t[1]).setPermission(t[2], Boolean.parseBoolean(t[3]));
                break;
            case "hold":
                server.getPlayer(t[1]).setItemInHand(item(t));
                break;
            // This setblock takes a world name, x, y, z, then MATERIAL[:data] and tile options,
            // unlike the game's own setblock, which takes no world name.
            case "setblock": {
                Location at = location(t, 1);
                server.sync(at, () -> at.getWorld().setBlock(at.getBlockX(), at.getBlockY(), at.getBlockZ(), state(t, 5)));
                break;
            }
            case "block": {
                Location at = location(t, 1);
                server.print(at.getBlock().toString());
                break;
            }
            case "place":
                place(server.getPlayer(t[1]), location(t, 2), state(t, 6));
                break;
            case "click": {
                Player player = server.getPlayer(t[1]);
                Location at = t[2].equals("air") ? player.getLocation() : location(t, 2);
                Block block = t[2].equals("air") ? null : at.getBlock();
                server.sync(at, () -> server.getPluginManager().callEvent(new PlayerInteractEvent(player, block)));
                break;
            }
            case "gui":
                gui(server.getPlayer(t[1]), t);
                break;
            case "quit":
                server.quit(server.getPlayer(t[1]));
                break;
            default:
                server.sync(null, () -> server.dispatchCommand(server.getConsoleSender(), line));
        }
        return true;
    }

    private Location location(String[] t, int from) {
        World world = server.getWorld(t[from]);
        return new Location(world, Integer.parseInt(t[from + 1]), Integer.parseInt(t[from + 2]), Integer.parseInt(t[from + 3]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    /** MATERIAL[:data] [tile=<id>] [sub=<subTileName>] */
    private static BlockState state(String[] t, int from) {
        String[] materialData = t[from].split(":");
        Material material = material(materialData[0]);
        Map<String, String> tile = null;
        for (int i = from + 1; i < t.length; i++) {
            if (tile == null) {
                tile = new LinkedHashMap<>();
                if (material.getTileId() != null) {
                    tile.put("id", material.getTileId());
                }
            }
            if (t[i].startsWith("tile=")) {
                tile.put("id", t[i].substring(5));
            } else if (t[i].startsWith("sub=")) {
                tile.put("subTileName", t[i].substring(4));
            }
        }
        return new BlockState(material, materialData.length > 1 ? Byte.parseByte(materialData[1]) : 0, tile);
    }

    /** hold <player> MATERIAL[:data] [amount] [name=<name>] [nbt:<key>=<value>]... ; AIR empties the hand. */
    private static ItemStack item(String[] t) {
        String[] materialData = t[2].split(":");
        Material material = material(materialData[0]);
        if (material == Material.AIR) {
            return null;
        }
        ItemStack item = new ItemStack(material, 1, materialData.length > 1 ? Short.parseShort(materialData[1]) : 0);
        for (int i = 3; i < t.length; i++) {
            if (t[i].startsWith("name=")) {
                item.setDisplayName(t[i].substring(5));
            } else if (t[i].startsWith("nbt:") && t[i].contains("=")) {
                item.getTags().put(t[i].substring(4, t[i].indexOf('=')), t[i].substring(t[i].indexOf('=') + 1));
            } else {
                item.setAmount(Integer.parseInt(t[i]));
            }
        }
        return item;
    }

    /** The player, moved there, places the block with the item in hand; a cancelled block is taken back. */
    private void place(Player player, Location at, BlockState state) {
        server.sync(at, () -> {
            player.teleport(at);
            World world = at.getWorld();
            Block block = at.getBlock();
            BlockState previous = block.getState();
            world.setBlock(at.getBlockX(), at.getBlockY(), at.getBlockZ(), state);
            BlockPlaceEvent event = new BlockPlaceEvent(block, player, player.getItemInHand());
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                world.setBlock(at.getBlockX(), at.getBlockY(), at.getBlockZ(), previous);
            }
            server.print(event.isCancelled() ? "cancelled" : "placed");
        });
    }

    /** gui <player>: prints the open menu; gui <player> click <slot>; gui <player> close. */
    private void gui(Player player, String[] t) {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) {
            server.print(player.getName() + " has no menu open");
        } else if (t.length == 2) {
            server.print("menu " + inventory.getTitle());
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (inventory.getItem(slot) != null) {
                    server.print("slot " + slot + ": " + inventory.getItem(slot));
                }
            }
        } else if (t[2].equals("click")) {
            InventoryClickEvent event = new InventoryClickEvent(player, inventory, Integer.parseInt(t[3]));
            server.sync(player.getLocation(), () -> server.getPluginManager().callEvent(event));
            server.print(event.isCancelled() ? "click cancelled" : "click allowed");
        } else if (t[2].equals("close")) {
            server.sync(player.getLocation(), player::closeInventory);
        }
    }
}
