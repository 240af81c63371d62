/*
 * Builds the plugin settings from a config section and a recording policy, then checks each
 * integer value against fixed ranges. Buffer length and living-actor limit are first clamped by
 * the policy so they fit the edition. The other values are taken as read, and any out-of-range one
 * makes loading throw.
 */
package com.elralio.config;

import com.elralio.edition.RecordingPolicy;
import com.elralio.gui.ReplayBrowserModel;

import org.bukkit.configuration.ConfigurationSection;

public record ElralioConfig(int bufferSeconds, int postCaptureSeconds, int nearbyRadius, int maxLivingActors,
        int packetLimit, boolean saveChatContent, int autoDeleteDays, int browserPageSize) {
    public static ElralioConfig load(ConfigurationSection config, RecordingPolicy policy) {
        // With the pro policy a configured 900 becomes 600 and 120 becomes 180; the free policy
        // always yields 180.
        int configuredBuffer = config.getInt("recording.buffer-seconds", policy.defaultSeconds());
        int configuredLivingActors = config.getInt("recording.max-living-actors", policy.defaultLivingActors());
        return validate(new ElralioConfig(
            policy.resolveBufferSeconds(configuredBuffer),
            config.getInt("recording.post-capture-seconds", 10),
            config.getInt("recording.nearby-radius", 48),
            policy.resolveLivingActorLimit(configuredLivingActors),
            config.getInt("packets.max-recorded-per-tick", 128),
            config.getBoolean("packets.save-chat-content", false),
            config.getInt("storage.auto-delete-days", 30),
            config.getInt("gui.page-size", ReplayBrowserModel.ENTRY_SLOTS)));
    }

    public static ElralioConfig validate(ElralioConfig value) {
        range(value.bufferSeconds, 10, 600, "recording.buffer-seconds");
        range(value.postCaptureSeconds, 0, 60, "recording.post-capture-seconds");
        range(value.nearbyRadius, 1, 128, "recording.nearby-radius");
        range(value.maxLivingActors, 1, 128, "recording.max-living-actors");
        range(value.packetLimit, 1, 1000, "packets.max-recorded-per-tick");
        range(value.autoDeleteDays, 0, 3650, "storage.auto-delete-days");
        // Page size is not a free setting: it must equal the 45 entry slots the browser lays out.
        if (value.browserPageSize != ReplayBrowserModel.ENTRY_SLOTS) {
            throw new IllegalArgumentException("gui.page-size must be 45");
        }
        return value;
    }

    /**
     * Bounds are inclusive, and the message names the config key that failed.
     */
    private static void range(int value, int minimum, int maximum, String key) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(key + " must be between " + minimum + " and " + maximum);
        }
    }
}
