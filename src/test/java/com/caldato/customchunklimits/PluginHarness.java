package com.caldato.customchunklimits;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import host.ExampleHost;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the built plugin from target/classes into a fresh server stand-in, as the example host
 * loads a jar, runs the host's console lines and records what the server prints.
 */
abstract class PluginHarness {
    @TempDir
    File plugins;
    Server server;
    Plugin plugin;
    private ExampleHost host;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream console = System.out;

    void start(boolean folia) throws Exception {
        start(folia, getClass().getClassLoader());
    }

    void start(boolean folia, ClassLoader parent) throws Exception {
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server = new Server(folia);
        plugin = server.getPluginManager().loadPlugin(new File("target/classes"), plugins, parent);
        server.sync(null, () -> server.getPluginManager().enablePlugin(plugin));
        host = new ExampleHost(server);
    }

    /** Stops the server as the host's stop line does and starts a new one on the same folder. */
    void restart() throws Exception {
        stop();
        start(false);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
        System.setOut(console);
    }

    /** Runs console lines of the example host. */
    void run(String... lines) {
        for (String line : lines) {
            host.execute(line);
        }
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** How many times the text was printed. */
    int count(String text) {
        return printed().split(Pattern.quote(text), -1).length - 1;
    }

    /** Waits up to five seconds for the plugin's answer, which may come from another thread. */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(printed().contains(text), () -> "Expected \"" + text + "\" in:\n" + printed());
    }

    File data(String name) {
        return new File(plugins, "CustomChunkLimits/" + name);
    }

    void write(String name, String text) throws IOException {
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), text);
    }

    /** A config.yml of this plugin version, so the start keeps it. */
    void config(String yaml) throws IOException {
        write("config.yml", "ConfigVersion: '1.0.0'\n" + yaml);
    }

    Main main() {
        return Main.getInstance();
    }

    void entry(String id, int number, boolean ignoreData, String type, int data, String tileID, String subTileName) {
        main().getDataManager().addBlockLimit(id, number, "material=" + type + ";data=0;amount=1", ignoreData,
                type, data, tileID, subTileName);
    }

    /** Waits up to five seconds for the player's open menu. */
    Inventory menu(String player) throws InterruptedException {
        for (int i = 0; i < 100 && server.getPlayer(player).getOpenInventory() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(server.getPlayer(player).getOpenInventory(), () -> player + " has no menu open:\n" + printed());
        return server.getPlayer(player).getOpenInventory();
    }

    /** The rows that data.db holds under the id. */
    int rows(String id) throws SQLException {
        try (Connection connection = main().getDataManager().getDatabaseManager().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM block_limits WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.getInt(1);
            }
        }
    }

    Material type(String world, int x, int y, int z) {
        return server.getWorld(world).getBlockAt(x, y, z).getType();
    }
}
