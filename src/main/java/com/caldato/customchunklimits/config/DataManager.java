/*
 * Keeps block limit entries in a SQLite table and mirrors them in memory, so lookups never touch
 * the database. initialize opens the database and imports an old data.yml once. loadData then
 * fills the id-keyed cache, rebuilds the per-type index and purges entries whose serialized item
 * can no longer be restored. addBlockLimit and removeBlockLimit write to SQLite first and change
 * the cache and index only after the statement succeeds. The index and its key set are rebuilt in
 * full and swapped in through volatile fields, so readers see either the previous snapshot or the
 * new one.
 */
package com.caldato.customchunklimits.config;

import com.caldato.customchunklimits.Main;
import com.caldato.customchunklimits.database.DatabaseManager;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 数据管理器
 * 负责方块限制数据的 SQLite 存储，并在内存中维护热缓存，
 * 供热路径使用（纯内存读取）。
 */
public class DataManager {
    private final Main plugin;
    private final DatabaseManager databaseManager;

    // 内存缓存（键：id，即 BlockList 的键名，兼顾 Tile 与 common 方块）
    private Map<String, BlockLimitData> blockLimitsCache;

    /**
     * 按方块类型建立的索引，供 getBlockLimitsByType 使用，免去全量扫描。
     * 由于 BlockLimitData 不可变，一个 blockType 的限制列表完全由所含 id 决定，
     * 索引可随缓存一起重建，查询始终看到完整的索引对象。
     */
    private volatile Map<String, List<BlockLimitData>> typeIndexMap;
    /**
     * 所有 blockType 的集合（typeIndexMap 的键集快照），供 isTypeLimited 做 O(1) 早退用。
     */
    private volatile Set<String> limitedBlockTypes;
    
    /**
     * 方块限制数据
     */
    public static class BlockLimitData {
        private final String id;           // 方块限制条目的 ID（即 BlockList 的键名，可含自定义名称）
        private final int number;          // 限制数量
        private final String itemStack;    // 物品堆（序列化字符串）
        private final boolean ignoreData;  // 是否忽略方块数据
        private final String blockType;    // 方块类型
        private final int blockData;       // 方块数据值
        private final String tileID;       // TileID（自定义 Tile 使用）
        private final String subTileName;  // SubTileName（自定义 Tile 使用）
        
        public BlockLimitData(String id, int number, String itemStack, boolean ignoreData,
                              String blockType, int blockData, String tileID, String subTileName) {
            this.id = id;
            this.number = number;
            this.itemStack = itemStack;
            this.ignoreData = ignoreData;
            this.blockType = blockType;
            this.blockData = blockData;
            this.tileID = tileID;
            this.subTileName = subTileName;
        }
        
        public String getId() { return id; }
        public int getNumber() { return number; }
        public String getItemStack() { return itemStack; }
        public boolean isIgnoreData() { return ignoreData; }
        public String getBlockType() { return blockType; }
        public int getBlockData() { return blockData; }
        public String getTileID() { return tileID; }
        public String getSubTileName() { return subTileName; }
    }
    
    public DataManager(Main plugin) {
        this.plugin = plugin;
        this.databaseManager = new DatabaseManager(plugin);
        // All three start empty, so lookups made before loadData report no limits instead of
        // failing.
        this.blockLimitsCache = new ConcurrentHashMap<>();
        this.typeIndexMap = new ConcurrentHashMap<>();
        this.limitedBlockTypes = ConcurrentHashMap.newKeySet();
    }
    
    /**
     * 初始化数据管理器
     */
    public void initialize() {
        // 初始化数据库
        databaseManager.initialize();

        // 若存在旧版 data.yml，自动导入为 SQLite
        importLegacyData();
    }
    
    /**
     * 一次性导入旧版 data.yml 中的 BlockList 为 SQLite
     * 使用 INSERT OR IGNORE：重复导入安全，不会覆盖数据库中已有的条目
     */
    private void importLegacyData() {
        File legacyFile = new File(plugin.getDataFolder(), "data.yml");
        if (!legacyFile.exists()) {
            // 没有旧文件，无需迁移
            return;
        }

        YamlConfiguration legacy = IConfig.loadConfig(plugin, "", "data");
        // A null result skips the import and leaves data.yml in place, so it is tried again on the
        // next start.
        if (legacy == null) {
            return;
        }

        ConfigurationSection blockListSection = legacy.getConfigurationSection("BlockList");
        if (blockListSection == null || blockListSection.getKeys(false).isEmpty()) {
            // 旧文件存在但不含 BlockList（或为空），直接忽略
            return;
        }

        String sql = "INSERT OR IGNORE INTO block_limits (id, number, item_stack, ignore_data, block_type, block_data, tile_id, sub_tile_name) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        int imported = 0;

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // getKeys(false) lists only direct children, so each key is one entry id.
            for (String id : blockListSection.getKeys(false)) {
                ConfigurationSection section = blockListSection.getConfigurationSection(id);
                // Type and ItemStack are required. Number defaults to 1, Data to 0 and Ignore to
                // false, while a missing TileID or SubTileName is passed on as null.
                if (section == null || section.getString("Type") == null || section.getString("ItemStack") == null) {
                    // 跳过格式不完整的条目
                    continue;
                }

                pstmt.setString(1, id);
                pstmt.setInt(2, section.getInt("Number", 1));
                pstmt.setString(3, section.getString("ItemStack"));
                pstmt.setInt(4, section.getBoolean("Ignore") ? 1 : 0);
                pstmt.setString(5, section.getString("Type"));
                pstmt.setInt(6, section.getInt("Data", 0));
                pstmt.setString(7, section.getString("TileID"));
                pstmt.setString(8, section.getString("SubTileName"));
                // executeUpdate returns 0 when OR IGNORE skips an id already in the table, so the
                // count covers only new rows: five entries with two already stored report 3.
                imported += pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.sendError("Failed to import block limits from data.yml: " + e.getMessage());
            e.printStackTrace();
            // Returning here leaves data.yml unrenamed, so the import runs again on the next
            // start, and rows that were already inserted are then skipped.
            return;
        }

        // 将旧文件重命名（而非删除），防止数据意外丢失，也避免下次重复扫描
        File renamed = new File(plugin.getDataFolder(), "data.yml.imported");
        // If the rename fails, the file is scanned again on every start, which stays harmless
        // because existing ids are ignored.
        if (!legacyFile.renameTo(renamed)) {
            plugin.sendError("Block limits imported, but data.yml could not be renamed; please rename or delete it manually");
        }

        plugin.sendMessage("§7[§eCustomChunkLimits§7] §aImported " + imported + " block limit(s) from data.yml");
    }
    
    /**
     * 从数据库加载所有数据到内存
     */
    public void loadData() {
        // Cleared before reading so that ids deleted from the table do not survive a reload.
        blockLimitsCache.clear();

        // 从 SQLite 加载所有限制条目到内存缓存
        String sql = "SELECT * FROM block_limits";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {

            int count = 0;
            while (rs.next()) {
                String id = rs.getString("id");
                int number = rs.getInt("number");
                String itemStack = rs.getString("item_stack");
                // ignore_data is stored as 0 or 1, and any other value reads as false.
                boolean ignoreData = rs.getInt("ignore_data") == 1;
                String blockType = rs.getString("block_type");
                int blockData = rs.getInt("block_data");
                String tileID = rs.getString("tile_id");
                String subTileName = rs.getString("sub_tile_name");

                BlockLimitData limitData = new BlockLimitData(id, number, itemStack, ignoreData,
                                                               blockType, blockData, tileID, subTileName);
                blockLimitsCache.put(id, limitData);
                count++;
            }

            // Rebuilt once from the freshly loaded cache; the purge below rebuilds it again for
            // each entry it removes.
            rebuildTypeIndex();

            // 移除物品源 mod 已卸载而物品无法复原的区块限制条目
            try {
                // A NoSuchMethodError from the ISerializer calls is caught, so loading still
                // finishes and every entry is kept.
                removeMissingItems();
            } catch (NoSuchMethodError e) {
                // 旧版 YukiNoaAPI 没有相应方法
                plugin.sendError("YukiNoaAPI is older than 3.5.0, items of removed mods will not be cleaned up automatically");
            }

            plugin.sendMessage("§7[§eCustomChunkLimits§7] §7Loaded " + blockLimitsCache.size() + " block limit records");
        } catch (SQLException e) {
            plugin.sendError("Failed to load block limits: " + e.getMessage());
            e.printStackTrace();
            // The cache was cleared or filled in part, so the index follows it.
            rebuildTypeIndex();
        }
    }
    
    /**
     * 移除已无法复原物品的区块限制条目并记录日志（区块限制没有默认配置，
     * 直接从缓存与数据库中移除）。物品序列化串为空的条目保持原样
     */
    private void removeMissingItems() {
        // Iterates a copied list because removeBlockLimit changes the cache during the loop.
        for (BlockLimitData data : new ArrayList<>(blockLimitsCache.values())) {
            String serialized = data.getItemStack();
            if (serialized == null || serialized.isEmpty()) {
                // ItemStack 缺失，保持原状
                continue;
            }
            // Each match is logged, then deleted from SQLite and from the cache. If that delete
            // fails, the entry stays cached.
            if (ISerializer.isMissingItem(serialized)) {
                ISerializer.logRemovedItem(plugin, "区块限制 " + data.getId()
                        + "（方块 " + data.getBlockType() + "，限制 " + data.getNumber() + " 个）的物品", serialized);
                removeBlockLimit(data.getId());
            }
        }
    }

    /**
     * 按当前 blockLimitsCache 重建 blockType -> List 的索引
     */
    private void rebuildTypeIndex() {
        // Example: entries a and b of type STONE and c of type CHEST give STONE -> [a, b] and
        // CHEST -> [c], with the type set {STONE, CHEST}.
        Map<String, List<BlockLimitData>> newTypeMap = new HashMap<>();
        Set<String> newTypeSet = new HashSet<>();
        for (BlockLimitData data : blockLimitsCache.values()) {
            String type = data.getBlockType();
            newTypeMap.computeIfAbsent(type, k -> new ArrayList<>()).add(data);
            newTypeSet.add(type);
        }
        // 原子替换：重建期间旧索引保持可用，避免热路径看到"暂时为空"的间隙
        this.typeIndexMap = new ConcurrentHashMap<>(newTypeMap);
        Set<String> typeSnapshot = ConcurrentHashMap.newKeySet();
        typeSnapshot.addAll(newTypeSet);
        this.limitedBlockTypes = typeSnapshot;
    }

    /**
     * 获取所有已配置的方块限制 ID 列表
     * 直接返回缓存键名的快照。
     */
    public List<String> getBlockIdList() {
        // Copying the keys gives callers a list they can sort or change without touching the
        // cache.
        return new ArrayList<>(blockLimitsCache.keySet());
    }
    
    /**
     * 获取指定 ID 的方块限制数据
     */
    public BlockLimitData getBlockLimit(String id) {
        return blockLimitsCache.get(id);
    }
    
    /**
     * 获取所有方块限制数据
     */
    public Collection<BlockLimitData> getAllBlockLimits() {
        // Removing through this view would change the cache without rebuilding the type index.
        return blockLimitsCache.values();
    }
    
    /**
     * 根据方块类型快速筛选候选限制列表
     * 直接返回内部索引，调用方必须视为只读。
     */
    public List<BlockLimitData> getBlockLimitsByType(String blockType) {
        // Unknown types get a shared immutable empty list, so callers never need a null check.
        return typeIndexMap.getOrDefault(blockType, Collections.emptyList());
    }

    /**
     * 快速判断某个 blockType 是否存在任何限制配置（O(1)）。
     */
    public boolean isTypeLimited(String blockType) {
        // Lets hot paths skip any block whose type has no limit before they fetch a candidate
        // list.
        return limitedBlockTypes.contains(blockType);
    }

    /**
     * 添加或更新方块限制（同时写入内存缓存与 SQLite）
     */
    public void addBlockLimit(String id, int number, String itemStack, boolean ignoreData,
                              String blockType, int blockData, String tileID, String subTileName) {
        // 写入 SQLite
        String sql = "INSERT OR REPLACE INTO block_limits (id, number, item_stack, ignore_data, block_type, block_data, tile_id, sub_tile_name) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // INSERT OR REPLACE overwrites a row with the same id, and the cache put below replaces
        // the old object the same way. On SQLException the cache is left unchanged.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, id);
            pstmt.setInt(2, number);
            pstmt.setString(3, itemStack);
            pstmt.setInt(4, ignoreData ? 1 : 0);
            pstmt.setString(5, blockType);
            pstmt.setInt(6, blockData);
            pstmt.setString(7, tileID);
            pstmt.setString(8, subTileName);
            pstmt.executeUpdate();

            // 更新内存缓存与类型索引
            BlockLimitData limitData = new BlockLimitData(id, number, itemStack, ignoreData,
                                                           blockType, blockData, tileID, subTileName);
            blockLimitsCache.put(id, limitData);
            // Rebuilt from the full cache so that, if the entry's type changed, its old type list
            // no longer holds it.
            rebuildTypeIndex();
        } catch (SQLException e) {
            plugin.sendError("Failed to add block limit: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 移除方块限制（同时移出内存缓存与 SQLite）
     */
    public void removeBlockLimit(String id) {
        // 从 SQLite 删除
        String sql = "DELETE FROM block_limits WHERE id = ?";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, id);
            // Deleting an absent id affects no rows and is not reported, and the cache remove is
            // then a no-op too.
            pstmt.executeUpdate();

            // 从内存缓存移除并重建索引
            blockLimitsCache.remove(id);
            rebuildTypeIndex();
        } catch (SQLException e) {
            plugin.sendError("Failed to remove block limit: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 重新加载数据
     */
    public void reloadData() {
        // Re-reads the table only; data.yml is not imported again here.
        loadData();
    }
    
    
    /**
     * 获取内存缓存中的方块限制数量
     */
    public int getCachedLimitCount() {
        return blockLimitsCache.size();
    }
    
    /**
     * 关闭数据管理器，释放数据库连接
     */
    public void close() {
        databaseManager.close();
    }
    
    /**
     * 获取数据库管理器
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
}
