// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection, MemorySection folded in): values under '.'-separated paths, typed getters, defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    /** Root only: values from addDefault, and whether they count as set and get saved. */
    private ConfigurationSection defaults;
    protected boolean copyDefaults;

    protected ConfigurationSection() {
        root = this;
        fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Keys of this section; with deep, also every nested path (sections included). */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection def = defaultSection();
        if (def != null) keys.addAll(def.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    /** This section's values, defaults first when copied, sections as nested maps. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection def = defaultSection();
        if (def != null) out.putAll(def.toMap());
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    private ConfigurationSection defaultSection() {
        if (!root.copyDefaults || root.defaults == null) return null;
        return fullPath.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(fullPath);
    }

    /** Set here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Set here (defaults count only when they are copied). */
    public boolean isSet(String path) {
        return root.copyDefaults ? contains(path) : get(path, null) != null;
    }

    public Object get(String path) {
        return get(path, root.defaults == null ? null : root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path));
    }

    /**
     * An empty path gives map.get("") here, so def or a stored "" key; Bukkit returns this section
     * itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(section.map.get(path.substring(0, dot)) instanceof ConfigurationSection next)) return def;
            section = next;
            path = path.substring(dot + 1);
        }
        Object value = section.map.get(path);
        return value != null ? value : def;
    }

    /** Sets a value, creating sections on the way; null removes the key. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : own(path.substring(0, dot));
        if (section == null) {
            if (value == null) return;
            section = createSection(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new ConfigurationSection();
        root.defaults.set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    /** A new empty section at path (replacing what was there), creating parents on the way. */
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : own(path.substring(0, dot));
        if (parent == null) parent = createSection(path.substring(0, dot));
        ConfigurationSection section = new ConfigurationSection(parent, path.substring(dot + 1));
        parent.map.put(path.substring(dot + 1), section);
        return section;
    }

    /** The section set at path, not looking at defaults. */
    private ConfigurationSection own(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    /**
     * These getters read addDefault values before falling back to def; Bukkit's two-argument
     * getters ignore the defaults and return def for an unset path.
     */
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    /** The list's strings, numbers, booleans and characters as strings; empty when not a list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack i ? i : null;
    }
}
