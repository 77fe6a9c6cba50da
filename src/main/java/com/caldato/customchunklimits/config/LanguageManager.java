/*
 * Prepares config.yml and the lang folder at startup, picks a language and serves translated
 * messages from it. loadLanguage must run first. It checks the config version, which may back up
 * and overwrite files, and makes sure each bundled language file exists on disk. It then resolves
 * the Language setting and loads the chosen file with the jar copy attached as defaults.
 * getMessage and getMessageList read that configuration and return visible markers for missing
 * keys, and the placeholder overloads substitute {key} tokens in the returned text.
 */
package com.caldato.customchunklimits.config;

import com.caldato.customchunklimits.Main;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * 语言管理器
 * 负责加载和管理多语言文件
 */
public class LanguageManager {
    private final Main plugin;
    /**
     * A lowercased code such as en_us. It becomes DEFAULT_LANGUAGE when the configured file fails
     * to load.
     */
    private String currentLanguage;
    private FileConfiguration langConfig;
    
    private static final String DEFAULT_LANGUAGE = "en_us";
    /**
     * Only these two files are extracted from the jar and overwritten on a major version change.
     * Other codes work only if their file is added to lang by hand.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en_us", "zh_cn");
    
    public LanguageManager(Main plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 加载语言文件
     */
    public void loadLanguage() {
        // 1. 先处理配置文件版本更新
        handleConfigVersion();
        
        // 2. 确保所有支持的语言文件都存在
        ensureAllLanguageFiles();
        
        // 3. 读取 config.yml 中的语言配置
        String configLang = plugin.getConfig().getString("Language", DEFAULT_LANGUAGE);
        
        // 4. 如果配置为 "default"，则自动检测系统语言
        if ("default".equalsIgnoreCase(configLang)) {
            // Detection checks which language files exist on disk, so it depends on
            // ensureAllLanguageFiles having run just before.
            currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage(
                    "§7[§eCustomChunkLimits§7] §7Auto-detected system language: §e" + currentLanguage);
        } else {
            // Lowercased so a setting such as ZH_CN matches the file zh_cn.yml.
            currentLanguage = configLang.toLowerCase();
        }
        
        // 5. 尝试加载语言文件（插件内自行管理的 lang/ 目录）
        YamlConfiguration targetLangConfig = IConfig.loadConfig(plugin, "lang", currentLanguage);
        // Fallback chain: the configured file, then en_us from disk, then an empty configuration
        // in which every lookup reports a missing key.
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[CustomChunkLimits] Failed to load language file '" + currentLanguage + "', using default");
            currentLanguage = DEFAULT_LANGUAGE;
            targetLangConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
        }
        
        if (targetLangConfig == null) {
            // 严重错误：默认语言文件也加载失败
            plugin.getServer().getConsoleSender().sendMessage(
                    "§c[CustomChunkLimits] Failed to load language file, using empty config");
            langConfig = new YamlConfiguration();
            return;
        }
        
        // 6. 加载内置默认语言文件作为回退（使用当前语言，回退 EN-US）
        langConfig = targetLangConfig;
        try {
            InputStream defStream = plugin.getResource("lang/" + currentLanguage + ".yml");
            // A language that has a disk file but no jar resource uses the English resource as its
            // defaults.
            if (defStream == null) {
                defStream = plugin.getResource("lang/" + DEFAULT_LANGUAGE + ".yml");
            }
            if (defStream != null) {
                FileConfiguration defConfig = 
                        YamlConfiguration.loadConfiguration(
                                new InputStreamReader(defStream, StandardCharsets.UTF_8));
                langConfig.setDefaults(defConfig);
                defStream.close();
            }
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[CustomChunkLimits] Failed to load default language fallback: " + e.getMessage());
        }
    }
    
    /**
     * 确保所有支持的语言文件都存在
     * 这样无论用户配置哪个语言，都能正常工作
     */
    private void ensureAllLanguageFiles() {
        // 创建 lang 目录
        IConfig.createDir(plugin, "lang");
        
        // 遍历所有支持的语言，逐个确保文件存在
        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            File langFile = new File(plugin.getDataFolder(), "lang/" + fileName);
            
            // 仅文件不存在时从 jar 提取资源（不覆写已有的语言文件）
            if (!langFile.exists()) {
                IConfig.createResource(plugin, "lang", fileName, false);
            }
        }
    }
    
    /**
     * 自动检测系统语言
     * 根据系统的 Locale 设置匹配最接近的语言文件
     */
    private String detectSystemLanguage() {
        // Example: a zh_TW locale first tries zh_tw.yml, then zh_zh, then zh_cn, which is a
        // bundled file, and stops there. fr_FR finds none of fr_fr, fr_cn, fr_us or fr_gb unless
        // they were added by hand, and ends at en_us.
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase();
        String country = systemLocale.getCountry().toLowerCase();
        
        // 构建语言代码，如 zh_cn, en_us
        String langCode = language + "_" + country;
        
        // 检查是否存在对应的语言文件
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        // Only existence is checked; the file is not parsed here, so a broken file is still chosen
        // and fails later in loadLanguage.
        if (langFile.exists()) {
            return langCode;
        }
        
        // 如果精确匹配失败，尝试常见的语言映射
        String[] commonVariants = {
            language + "_" + language,  // zh_zh
            language + "_cn",           // 中文 -> zh_cn
            language + "_us",           // 英文 -> en_us
            language + "_gb",           // 英文（英国）-> en_gb
        };
        
        for (String variant : commonVariants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }
        
        // 如果都找不到，返回默认语言
        return DEFAULT_LANGUAGE;
    }
    
    /**
     * 处理配置文件版本检测
     * 只检查大版本号；无版本号时补写版本号，大版本变化时备份旧配置并强制覆盖所有配置文件
     */
    private void handleConfigVersion() {
        // There are four cases. No config.yml means a first install and full extraction. A config
        // without ConfigVersion gets the version prepended and nothing is overwritten. A different
        // major number backs up the config and overwrites config.yml and every bundled lang file.
        // The same major number leaves forceOverwrite off. Example: plugin 2.1.0 against
        // ConfigVersion '1.4' compares 2 with 1 and overwrites.
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        
        boolean forceOverwrite = false;
        boolean configExisted = configFile.exists();
        
        if (configExisted) {
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            String configVersion = existingConfig.getString("ConfigVersion", "");
            
            int pluginMajor = extractMajorVersion(pluginVersion);
            int configMajor = extractMajorVersion(configVersion);
            
            // Checked before the major numbers are compared, because an empty version parses to -1
            // and would otherwise always count as a major change.
            if (configVersion.isEmpty()) {
                // 旧版本无版本号：保留文件，仅添加版本号，不覆盖（避免破坏用户自定义设置）
                prependConfigVersion(configFile, pluginVersion);
                plugin.getServer().getConsoleSender().sendMessage(
                        "§a[CustomChunkLimits] Old config.yml kept, ConfigVersion " + pluginVersion + " added");
            } else if (pluginMajor != configMajor) {
                // 大版本号变化：备份旧配置后强制覆盖
                forceOverwrite = true;
                backupOldConfig(configFile, configVersion);
                plugin.getServer().getConsoleSender().sendMessage(
                        "§e[CustomChunkLimits] Major version changed (" + 
                        (configVersion.isEmpty() ? "old" : configVersion) + 
                        " → " + pluginVersion + "), overwriting config files");
            }
        } else {
            // 首次安装：正常释放（用户尚无配置需要保护）
            forceOverwrite = true;
        }
        
        // 释放/覆盖 config.yml
        IConfig.createResource(plugin, "", "config.yml", forceOverwrite);
        
        if (forceOverwrite) {
            // 覆盖所有语言文件，确保语言文件与新配置一致
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                IConfig.createResource(plugin, "lang", langCode + ".yml", true);
            }
            if (configExisted) {
                plugin.getServer().getConsoleSender().sendMessage(
                        "§a[CustomChunkLimits] Config files updated to new version");
            }
        }
    }
    
    /**
     * 备份旧版本的 config.yml
     */
    private void backupOldConfig(File configFile, String configVersion) {
        String tag = configVersion.isEmpty() ? "old" : configVersion;
        // Named after the old version, for example config-1.4.yml.bak. A backup from an earlier
        // run with the same version is replaced.
        File backupFile = new File(plugin.getDataFolder(), "config-" + tag + ".yml.bak");
        try {
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[CustomChunkLimits] Old config.yml saved as " + backupFile.getName());
        } catch (Exception e) {
            // 备份失败不阻止后续覆盖，仅告警
            plugin.getServer().getConsoleSender().sendMessage(
                    "§c[CustomChunkLimits] Failed to back up old config.yml: " + e.getMessage());
        }
    }
    
    /**
     * 将 ConfigVersion 添加到旧版 config.yml 文件顶部（保留原有内容和注释）
     * 使用字节级操作避免改变行结尾/BOM 并确保 UTF-8 编码。
     */
    private void prependConfigVersion(File configFile, String version) {
        try {
            // Works on raw bytes so the original encoding, line endings and comments stay exactly
            // as they were. Only the new header uses the system line separator.
            byte[] oldBytes = Files.readAllBytes(configFile.toPath());
            // 检测 UTF-8 BOM（EF BB BF），存在时保留在文件最开头
            int bomLen = (oldBytes.length >= 3
                    && (oldBytes[0] & 0xFF) == 0xEF
                    && (oldBytes[1] & 0xFF) == 0xBB
                    && (oldBytes[2] & 0xFF) == 0xBF) ? 3 : 0;
            
            String lineSep = System.lineSeparator();
            byte[] versionBytes = ("# Configuration file version - DO NOT MODIFY!" + lineSep
                    + "ConfigVersion: '" + version + "'" + lineSep + lineSep)
                    .getBytes(StandardCharsets.UTF_8);
            
            // Example: a 100-byte file with a BOM becomes the 3 BOM bytes, then the header, then
            // the remaining 97 original bytes.
            byte[] newBytes = new byte[oldBytes.length + versionBytes.length];
            System.arraycopy(oldBytes, 0, newBytes, 0, bomLen);
            System.arraycopy(versionBytes, 0, newBytes, bomLen, versionBytes.length);
            System.arraycopy(oldBytes, bomLen, newBytes, bomLen + versionBytes.length, oldBytes.length - bomLen);
            Files.write(configFile.toPath(), newBytes);
        } catch (Exception e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§c[CustomChunkLimits] Failed to add ConfigVersion to config.yml: " + e.getMessage());
        }
    }
    
    /**
     * 提取版本的大版本号（第一段数字）
     * 例如：1.20.3 返回 1，2.0.1 返回 2
     */
    private int extractMajorVersion(String version) {
        // Returns -1 for a null or empty string, and for a first part that is not a number. A lone
        // "." splits into no parts and also gives -1.
        if (version == null || version.isEmpty()) {
            return -1;
        }
        try {
            String[] parts = version.split("\\.");
            if (parts.length > 0) {
                return Integer.parseInt(parts[0].trim());
            }
        } catch (NumberFormatException e) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[CustomChunkLimits] Unable to parse version: " + version);
        }
        return -1;
    }
    
    /**
     * 获取语言消息
     */
    public String getMessage(String path) {
        // Null only before loadLanguage has run; afterwards langConfig is always set, at worst to
        // an empty configuration.
        if (langConfig == null) {
            return "§c[Language Error] " + path;
        }
        
        // getString also consults the jar defaults attached in loadLanguage. A missing key is
        // logged on every call and returned as a marker string instead of null, so callers can use
        // the result directly.
        String message = langConfig.getString(path);
        if (message == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[CustomChunkLimits] Missing message: §7" + path);
            return "§c[Missing: " + path + "]";
        }
        
        return message;
    }
    
    /**
     * 获取语言消息列表（用于多行消息）
     */
    public List<String> getMessageList(String path) {
        if (langConfig == null) {
            return Arrays.asList("§c[Language Error] " + path);
        }
        
        List<String> messages = langConfig.getStringList(path);
        // An empty list counts as missing, so a key set to an empty list also gets the marker.
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[CustomChunkLimits] Missing message list: §7" + path);
            return Arrays.asList("§c[Missing: " + path + "]");
        }
        
        return messages;
    }
    
    /**
     * 获取带参数占位符的语言消息
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        String message = getMessage(path);
        
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each key is replaced everywhere it appears, in map order: with count -> 5,
                // "Limit {count} of {count}" becomes "Limit 5 of 5". Tokens with no map entry stay
                // in the text.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        
        return message;
    }
    
    /**
     * 替换单个占位符
     */
    public String getMessage(String path, String key, String value) {
        // Performs the same substitution as the map form for a single pair: key id with value
        // STONE turns every {id} into STONE.
        return getMessage(path).replace("{" + key + "}", value);
    }
    
    /**
     * 获取当前语言
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * 获取语言配置实例
     */
    public FileConfiguration getConfig() {
        return langConfig;
    }
}
