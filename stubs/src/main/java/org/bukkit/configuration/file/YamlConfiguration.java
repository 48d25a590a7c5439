// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration): a configuration in YAML, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** The "==" type names of the serializable classes, as Bukkit writes them. */
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";
    private static final String ITEM_META = "ItemMeta";

    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions opts = new DumperOptions();
        opts.setIndent(2);
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setWidth(Integer.MAX_VALUE);
        Map<?, ?> values = (Map<?, ?>) toYaml(toMap());
        String dump = values.isEmpty() ? "" : new Yaml(new Representer(opts), opts).dump(values);
        String header = options.header();
        if (header == null) return dump;
        StringBuilder out = new StringBuilder();
        for (String line : header.split("\n")) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return out.append('\n').append(dump).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map.clear();
        if (data != null) fill(this, (Map<?, ?>) data);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((k, v) -> {
            Object value = fromYaml(v);
            if (value instanceof Map<?, ?> m) {
                fill(section.createSection(String.valueOf(k)), m);
            } else {
                section.set(String.valueOf(k), value);
            }
        });
    }

    /** Rebuilds serialized objects (maps with "=="), innermost first. */
    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object v) {
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(o -> out.add(fromYaml(o)));
            return out;
        }
        if (!(v instanceof Map<?, ?> m)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, o) -> out.put(String.valueOf(k), fromYaml(o)));
        // Only ItemStack and ItemMeta maps are rebuilt here, and any other map with "==" stays a
        // plain map, whereas Bukkit rebuilds every registered serializable class.
        Object type = out.remove("==");
        if (ITEM_STACK.equals(type)) return ItemStack.deserialize(out);
        if (ITEM_META.equals(type)) return ItemMeta.deserialize(out);
        if (type != null) out.put("==", type);
        return out;
    }

    /** Plain maps and lists for SnakeYAML, serializable objects as maps with their "==" type. */
    private static Object toYaml(Object v) {
        if (v instanceof ConfigurationSerializable s) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Every serializable that is not an ItemStack gets the ItemMeta type here, whereas
            // Bukkit writes each class's own registered alias.
            out.put("==", s instanceof ItemStack ? ITEM_STACK : ITEM_META);
            out.putAll(s.serialize());
            v = out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, o) -> out.put(String.valueOf(k), toYaml(o)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(o -> out.add(toYaml(o)));
            return out;
        }
        return v;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
