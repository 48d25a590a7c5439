// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Reads name, main, version, author(s), commands and permissions (with their default:, else op). */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // Bukkit throws its checked InvalidDescriptionException for a bad plugin.yml; this stub
        // throws IllegalArgumentException.
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        // A missing version becomes the text "null" here, where Bukkit rejects the file.
        version = String.valueOf(map.get("version"));
        if (map.get("author") != null) authors.add(map.get("author").toString());
        if (map.get("authors") instanceof List<?> l) l.forEach(a -> authors.add(String.valueOf(a)));
        if (map.get("commands") instanceof Map<?, ?> c) {
            c.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map<?, ?> p) {
            p.forEach((k, v) -> {
                Object def = v instanceof Map<?, ?> m ? m.get("default") : null;
                PermissionDefault value = def == null ? null : PermissionDefault.getByName(def.toString());
                // The file's default-permission key is ignored here, so an unset or unrecognised
                // default becomes OP.
                permissions.add(new Permission(String.valueOf(k), value != null ? value : PermissionDefault.OP));
            });
        }
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public List<String> getAuthors() { return authors; }

    /** Command name to its plugin.yml keys (aliases, permission, usage, description...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }

    /** "Name vVersion". */
    public String getFullName() { return name + " v" + version; }
}
