// Stand-in for the Bukkit/Spigot/Folia server API (org.bukkit), not the real one; see README.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.reader.UnicodeReader;

/** A configuration read from and saved to YAML with snakeyaml. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    /** Replaces the content with the YAML read; a file that is no mapping throws. */
    public void load(Reader reader) throws IOException {
        // Here malformed YAML and a top level that is no mapping both end as IOException; Bukkit
        // throws InvalidConfigurationException for both.
        try {
            Object data = new Yaml().load(reader);
            map.clear();
            if (data instanceof Map) {
                map.putAll(stringKeys((Map<?, ?>) data));
            } else if (data != null) {
                throw new IOException("Top level is not a mapping");
            }
        } catch (YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Reads the file as UTF-8, a byte order mark skipped. */
    public void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); Reader reader = new UnicodeReader(in)) {
            load(reader);
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        data.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map ? stringKeys((Map<?, ?>) value) : value));
        return result;
    }

    /** An empty configuration when the file is absent; a broken file is reported and read as empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException e) {
                // The failure goes to standard error here, where Bukkit logs it at SEVERE through
                // the server logger.
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    public void save(File file) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (options.copyDefaults && defaults != null) {
            defaults.getKeys(false).forEach(key -> out.put(key, defaults.get(key)));
        }
        out.putAll(map);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n", -1)) {
                text.append("# ").append(line).append('\n');
            }
        }
        text.append(new Yaml(dumperOptions).dump(out));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        }
    }
}
