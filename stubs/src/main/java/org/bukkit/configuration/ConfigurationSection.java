// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values under dotted paths: "gui.page-size" is the key page-size in the section gui. */
public class ConfigurationSection {
    protected Map<String, Object> values = new LinkedHashMap<>();

    /**
     * An empty path looks up the key "" in this stub, while Bukkit returns the section itself, and
     * a nested section comes back as a plain Map rather than a ConfigurationSection.
     */
    public Object get(String path) {
        Object current = values;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) return null;
            current = section.get(part);
        }
        return current;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = values;
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = section.get(parts[index]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(parts[index], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value);
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number number ? number.longValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean value ? value : fallback;
    }
}
