// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.entity;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    protected final Server server;
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Component customName;
    private Vector velocity = new Vector(0, 0, 0);

    public Entity(Server server, UUID uniqueId, EntityType type, Location location) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    /** The custom name where one is set, else the type's name, such as "Zombie". */
    public String getName() {
        if (customName != null) return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(customName);
        String key = type.getKey().getKey();
        return key.substring(0, 1).toUpperCase(Locale.ROOT) + key.substring(1);
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    /**
     * True whenever a name is set; on Paper visibility is a separate flag, off by default.
     */
    public boolean isCustomNameVisible() {
        return customName != null;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public float getYaw() {
        return location.getYaw();
    }

    public float getPitch() {
        return location.getPitch();
    }

    /**
     * Pose, glowing, silence and fire ticks are fixed here, whereas Paper reports the entity's
     * actual state.
     */
    public Pose getPose() {
        return Pose.STANDING;
    }

    public boolean isGlowing() {
        return false;
    }

    public boolean isSilent() {
        return false;
    }

    public int getFireTicks() {
        return 0;
    }

    public boolean isOnGround() {
        return !getWorld().getType(location.getBlockX(), (int) Math.ceil(location.getY()) - 1, location.getBlockZ()).isAir();
    }

    public Vector getVelocity() {
        return velocity;
    }

    /** Moves the way walking does: no teleport event, and the step becomes the velocity. */
    public void moveTo(Location to) {
        if (to.getWorld() == getWorld()) {
            velocity = new Vector(to.getX() - getX(), to.getY() - getY(), to.getZ() - getZ());
        }
        location = to.clone();
    }

    public boolean teleport(Location to) {
        // No teleport event is fired and the call always succeeds; Paper fires one, and a
        // cancelled event makes teleport return false.
        location = to.clone();
        velocity = new Vector(0, 0, 0);
        return true;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getEntities().stream()
                .filter(entity -> entity != this)
                .filter(entity -> Math.abs(entity.getX() - getX()) <= x && Math.abs(entity.getY() - getY()) <= y
                        && Math.abs(entity.getZ() - getZ()) <= z)
                .toList();
    }
}
