/*
 * Upgrades the plugin config in place. When its stored version is below the current one, it adds
 * defaults for absent keys, leaves keys that are already set unchanged, then stamps the current
 * version and saves the file.
 */
package com.elralio.config;

import com.elralio.gui.ReplayBrowserModel;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigMigrator {
    public static final int CURRENT_VERSION = 2;

    private ConfigMigrator() {
    }

    public static void migrate(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        // A config with no version key counts as version 0, so it is always migrated.
        int oldVersion = config.getInt("config-version", 0);
        if (oldVersion >= CURRENT_VERSION) {
            return;
        }
        setIfMissing(config, "gui.page-size", ReplayBrowserModel.ENTRY_SLOTS);
        setIfMissing(config, "playback.teleport-conflict-stops", true);
        setIfMissing(config, "compatibility.via-fallbacks", true);
        setIfMissing(config, "storage.auto-delete-days", 30);
        setIfMissing(config, "packets.save-chat-content", false);
        config.set("config-version", CURRENT_VERSION);
        plugin.saveConfig();
    }

    private static void setIfMissing(FileConfiguration config, String path, Object value) {
        if (!config.contains(path)) {
            config.set(path, value);
        }
    }
}
