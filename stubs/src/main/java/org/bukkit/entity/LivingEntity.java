// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private static final double MAX_HEALTH = 20.0;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = MAX_HEALTH;

    public LivingEntity(Server server, UUID uniqueId, EntityType type, Location location) {
        super(server, uniqueId, type, location);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > MAX_HEALTH) throw new IllegalArgumentException("Health must be between 0 and 20");
        this.health = health;
    }

    /**
     * Ignores which attribute is asked for and builds a fresh instance from 20 on every call,
     * unlike Paper, which returns the entity's own instance for that attribute, or null where it
     * has none.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return new AttributeInstance(MAX_HEALTH);
    }

    /** Mobs here carry nothing. */
    public EntityEquipment getEquipment() {
        return null;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }
}
