/*
 * Owns the SQLite database <data folder>/data.db that DataManager keeps its block limit entries
 * in. initialize creates the folder and the block_limits table, whose id primary key the INSERT OR
 * IGNORE and INSERT OR REPLACE statements of DataManager rely on. getConnection opens a new
 * connection that the caller closes, so nothing stays open between calls.
 */
package com.caldato.customchunklimits.database;

import com.caldato.customchunklimits.Main;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseManager {
    private final Main plugin;
    private final File databaseFile;

    public DatabaseManager(Main plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "data.db");
    }

    /**
     * 创建数据目录与 block_limits 表
     */
    public void initialize() {
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.sendError("Failed to create data folder: " + plugin.getDataFolder());
            return;
        }
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS block_limits (id TEXT PRIMARY KEY, number INTEGER, "
                    + "item_stack TEXT, ignore_data INTEGER, block_type TEXT, block_data INTEGER, tile_id TEXT, "
                    + "sub_tile_name TEXT)");
        } catch (SQLException e) {
            plugin.sendError("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 打开新的数据库连接，由调用方关闭
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }

    /**
     * Every connection is closed by its caller, so no connection is left to close here.
     */
    public void close() {
    }
}
