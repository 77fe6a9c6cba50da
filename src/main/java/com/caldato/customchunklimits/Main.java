/*
 * Plugin entry point: enabling loads the language first, disables the plugin if the helper API's
 * scheduler class is absent, then loads config, warns when running on Folia with multithreading
 * enabled, loads limit data, registers the command and the listener, and starts metrics. It also
 * resolves which stored limit entry a placed block belongs to: a strict pass over entries that
 * check data value and tile NBT runs first, and a loose pass over ignore-data entries runs only if
 * that finds nothing. The console helpers put a localized prefix on warnings and errors, or a
 * fixed colored one when no language manager exists yet.
 */
package com.caldato.customchunklimits;

import com.caldato.customchunklimits.bstats.Metrics;
import com.caldato.customchunklimits.command.Commands;
import com.caldato.customchunklimits.config.ConfigManager;
import com.caldato.customchunklimits.config.DataManager;
import com.caldato.customchunklimits.config.LanguageManager;
import com.caldato.customchunklimits.listener.Events;

import de.tr7zw.nbtapi.NBTTileEntity;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.interfacepart.register.IRegister;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class Main extends JavaPlugin {
    /**
     * Set in onEnable and null before it runs; getInstance hands out this value.
     */
    private static Main instance;

    // 管理器
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private Metrics metrics;

    // bStats插件ID
    private static final int BSTATS_PLUGIN_ID = 29037;

    @Override
    public void onEnable() {
        // 初始化实例
        instance = this;

        // 初始化语言管理器（最先加载，因为其他组件需要用到）
        languageManager = new LanguageManager(this);
        // Loaded before the dependency check so that even the "outdated" error can be printed in
        // the configured language.
        languageManager.loadLanguage();

        // 检查依赖
        if (!hasScheduler()) {
            // Returning here leaves configManager, dataManager and metrics null, which is why
            // onDisable null-checks them.
            sendError(languageManager.getMessage("error.yukinoaapi-outdated"));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化配置管理器
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        // Folia环境下检查多线程设置
        if (IScheduler.isFolia() && configManager.isMultithreading()) {
            sendWarning(languageManager.getMessage("folia.multithreading-disabled"));
        }

        // 初始化数据管理器
        dataManager = new DataManager(this);
        // Must exist before Commands is built, since its constructor caches getDataManager(); a
        // reload calls reloadData on this same object instead of replacing it.
        dataManager.initialize();
        dataManager.loadData();

        // 注册命令和事件监听器
        Commands commands = new Commands(this);
        IRegister.registerCommands(this, "CustomChunkLimits", commands);
        IRegister.registerEvents(this, new Events(this));

        // 初始化bStats
        metrics = new Metrics(this, BSTATS_PLUGIN_ID);

        sendMessage(languageManager.getMessage("plugin.enabled"));
    }

    /**
     * Returns false when the class can't be found at runtime, so the plugin can shut down with a
     * message instead of failing later.
     */
    private static boolean hasScheduler() {
        try {
            Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        // 关闭数据管理器
        if (dataManager != null) {
            dataManager.close();
        }

        // 关闭bStats
        if (metrics != null) {
            metrics.shutdown();
        }

        // The null check covers a plugin that is disabled before the language manager was created.
        if (languageManager != null) {
            sendMessage(languageManager.getMessage("plugin.disabled"));
        }
    }

    /**
     * 发送普通消息
     * @param message 消息内容
     */
    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * 发送警告消息
     * @param message 警告内容
     */
    public void sendWarning(String message) {
        // The fallback prefix is used when this is called before the language manager exists.
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.warning-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
        }
    }

    /**
     * 发送错误消息
     * @param message 错误内容
     */
    public void sendError(String message) {
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.error-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
        }
    }

    /**
     * 获取方块的ID
     * @param block 方块
     * @return 方块的ID，未设置返回null
     */
    public String getBlockID(Block block) {
        // The strict pass (all=false) considers only entries without ignoreData, and the loose
        // pass (all=true) only ignoreData entries, so an exact "add" entry always wins over an
        // "addall" entry. Example: a block whose type has both an entry with data 2 and an
        // ignoreData entry, placed with data 2, gets the first entry's id; placed with data 5, it
        // gets the ignoreData entry's id.
        String id = getBlockID(block, false);
        if (id != null) {
            return id;
        }
        return getBlockID(block, true);
    }

    /**
     * Same two-pass order, but the subTileName rule compares the entry against the caller-supplied
     * name rather than the block's own NBT.
     */
    public String getBlockID(Block block, String customSubTileName) {
        String id = getBlockID(block, false, customSubTileName);
        if (id != null) {
            return id;
        }
        return getBlockID(block, true, customSubTileName);
    }

    private String getBlockID(Block block, boolean all) {
        String blockType = block.getType().toString();
        List<DataManager.BlockLimitData> candidates = dataManager.getBlockLimitsByType(blockType);

        // A type with no entries returns null without reading the block state or NBT.
        if (candidates.isEmpty()) {
            return null;
        }

        byte blockData = block.getData();

        for (DataManager.BlockLimitData limitData : candidates) {
            // 数据值匹配检查
            if (!limitData.isIgnoreData() && !all) {
                // 非ignoreData配置：需要验证方块数据值
                if (blockData != limitData.getBlockData()) {
                    continue;
                }

                String tileID = limitData.getTileID();
                try {
                    NBTTileEntity nbtTileEntity = new NBTTileEntity(block.getState());
                    nbtTileEntity.toString();

                    // An entry whose tileID is null never matches on this path; it is returned
                    // only from the catch below, when creating or reading the NBT entity throws.
                    if (tileID != null && nbtTileEntity.getString("id").equals(tileID)) {
                        // 处理 subTileName 匹配
                        String subTileName = limitData.getSubTileName();
                        // The entry and the block must agree: either both carry an equal
                        // subTileName or neither has one; a name on only one side falls through to
                        // the next candidate.
                        if (subTileName != null && nbtTileEntity.hasKey("subTileName")
                                && nbtTileEntity.getString("subTileName").equals(subTileName)) {
                            // 有subTileName且匹配，优先返回
                            return limitData.getId();
                        } else if (subTileName == null && !nbtTileEntity.hasKey("subTileName")) {
                            // 配置无subTileName且方块无subTileName，匹配
                            return limitData.getId();
                        }
                    }
                } catch (Exception e) {
                    // 只有当tileID为null时，才接受匹配
                    if (tileID == null) {
                        return limitData.getId();
                    }
                }
            } else if (limitData.isIgnoreData() && all) {
                // ignoreData配置：快速匹配
                return limitData.getId();
            }
        }

        // Null means no entry applies to this block.
        return null;
    }

    private String getBlockID(Block block, boolean all, String customSubTileName) {
        String blockType = block.getType().toString();
        List<DataManager.BlockLimitData> candidates = dataManager.getBlockLimitsByType(blockType);

        if (candidates.isEmpty()) {
            return null;
        }

        byte blockData = block.getData();

        for (DataManager.BlockLimitData limitData : candidates) {
            // 数据值匹配检查
            if (!limitData.isIgnoreData() && !all) {
                // 非ignoreData配置：需要验证方块数据值
                if (blockData != limitData.getBlockData()) {
                    continue;
                }

                String tileID = limitData.getTileID();
                try {
                    NBTTileEntity nbtTileEntity = new NBTTileEntity(block.getState());
                    nbtTileEntity.toString();

                    if (tileID != null && nbtTileEntity.getString("id").equals(tileID)) {
                        // 处理 subTileName 匹配
                        String subTileName = limitData.getSubTileName();
                        // The block's own subTileName key is never read here; only
                        // customSubTileName is compared, and a null custom name matches only
                        // entries that have no name.
                        if (customSubTileName != null && customSubTileName.equals(subTileName)) {
                            return limitData.getId();
                        } else if (subTileName == null && customSubTileName == null) {
                            return limitData.getId();
                        }
                    }
                } catch (Exception e) {
                    // 只有当tileID为null时，才接受匹配
                    if (tileID == null) {
                        return limitData.getId();
                    }
                }
            } else if (limitData.isIgnoreData() && all) {
                // ignoreData配置：快速匹配
                return limitData.getId();
            }
        }

        return null;
    }

    // Getter方法
    public static Main getInstance() {
        // Null before onEnable has run.
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public Metrics getMetrics() {
        return metrics;
    }
}
