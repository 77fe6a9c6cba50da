/*
 * Reads config.yml through IConfig on each loadConfig call and copies every setting into a field,
 * using a fallback when a key is absent. It then corrects out-of-range values before the getters
 * expose them. Callers must run loadConfig before reading any getter, because until then the
 * fields hold Java defaults. If the file fails to load, only an empty YamlConfiguration is set and
 * the cached fields keep whatever they held before.
 */
package com.caldato.customchunklimits.config;

import com.caldato.customchunklimits.Main;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * 配置管理器
 * 负责读取和管理config.yml配置
 */
public class ConfigManager {
    private final Main plugin;
    /**
     * Returned by getConfig so callers can read keys that have no cached field here.
     */
    private YamlConfiguration config;
    
    // 配置值缓存
    private int checkChunk;
    private boolean breakBlock;
    private boolean enableLogging;
    private String worldListMode;
    private List<String> worlds;
    private int minHeight;
    
    private int maxHeight;
    private boolean multithreading;
    
    public ConfigManager(Main plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 加载配置文件
     */
    public void loadConfig() {
        config = IConfig.loadConfig(plugin, "", "config");
        
        if (config == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.config-load-failed"));
            config = new YamlConfiguration();
            return;
        }
        
        // 缓存配置值
        checkChunk = config.getInt("CheckChunk", 0);
        breakBlock = config.getBoolean("BreakBlock", false);
        enableLogging = config.getBoolean("EnableLogging", false);
        worldListMode = config.getString("WorldListMode", "whitelist");
        worlds = config.getStringList("Worlds");
        minHeight = config.getInt("Min", 0);
        maxHeight = config.getInt("Max", 256);
        multithreading = config.getBoolean("Multithreading", true);
        
        // Runs after every field is set, because the height check compares two of them.
        validateConfig();
    }
    
    /**
     * 验证配置值
     */
    private void validateConfig() {
        // 验证CheckChunk
        if (checkChunk < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-check-chunk"));
            checkChunk = 0;
        }
        
        // 验证WorldListMode
        if (!worldListMode.equalsIgnoreCase("whitelist") && !worldListMode.equalsIgnoreCase("blacklist")) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-world-list-mode"));
            worldListMode = "whitelist";
        }
        
        // 验证Min/Max
        if (minHeight >= maxHeight) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-height-range"));
            minHeight = 0;
            maxHeight = 256;
        }
    }
    
    // Getters
    public int getCheckChunk() {
        return checkChunk;
    }
    
    public boolean isBreakBlock() {
        return breakBlock;
    }
    
    public boolean isEnableLogging() {
        return enableLogging;
    }
    
    public String getWorldListMode() {
        return worldListMode;
    }
    
    public List<String> getWorlds() {
        return worlds;
    }
    
    public int getMinHeight() {
        return minHeight;
    }
    
    public int getMaxHeight() {
        return maxHeight;
    }
    
    public boolean isMultithreading() {
        return multithreading;
    }
    
    public YamlConfiguration getConfig() {
        return config;
    }
}
