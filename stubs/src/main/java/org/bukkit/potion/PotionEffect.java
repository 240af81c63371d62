// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
    public PotionEffectType getType() {
        return type;
    }
}
