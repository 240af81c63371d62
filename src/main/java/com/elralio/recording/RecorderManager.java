/*
 * Keeps a rolling recording of the last few seconds of play for each online player, for use in
 * replays. Bukkit events and recordPacket feed a per-player TickEvidenceCollector.
 * sampleOnlinePlayers is called with a tick number and, for each player, stores a PlayerFrame,
 * frames for nearby actors, their profiles and, every 20 ticks, the world time, each into its own
 * bounded TickRingBuffer. It then freezes that player's collector, so the events and packets
 * gathered since the last sample move into their own rings. Every store is keyed by the recorded
 * player's UUID, and onQuit drops them all; the snapshot getters return empty results for unknown
 * players.
 */
package com.elralio.recording;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class RecorderManager implements Listener {
    /**
     * Turns buffer seconds into frame capacity and paces the world-time samples.
     */
    private static final int TICKS_PER_SECOND = 20;
    private final Server server;
    /**
     * Frames per ring for player and world-time rings; event rings get four times this and packet
     * rings eight times.
     */
    private final int capacity;
    private final int nearbyRadius;
    private final int maxLivingActors;
    private final int packetLimit;
    private final boolean saveChatContent;
    private final ProfileSnapshotProvider profileProvider;
    private final Map<UUID, TickRingBuffer<PlayerFrame>> recordings = new HashMap<>();
    private final Map<UUID, TickRingBuffer<ActorFrame>> actors = new HashMap<>();
    private final Map<UUID, TickRingBuffer<ReplayEvent>> events = new HashMap<>();
    private final Map<UUID, TickRingBuffer<PacketEvidence>> packets = new HashMap<>();
    private final Map<UUID, Map<UUID, ReplayProfile>> profiles = new HashMap<>();
    private final Map<UUID, TickRingBuffer<WorldTimeFrame>> worldTimes = new HashMap<>();
    /**
     * The only concurrent map here; all the other per-player maps are plain HashMaps.
     */
    private final Map<UUID, TickEvidenceCollector> evidence = new ConcurrentHashMap<>();
    /**
     * Holds the last tick passed to sampleOnlinePlayers, set before any player is sampled.
     */
    private final AtomicLong currentTick = new AtomicLong();

    public RecorderManager(Server server, int bufferSeconds) {
        // Defaults are a radius of 48, 64 living actors and 128 packets per tick, with chat
        // content not saved.
        this(server, bufferSeconds, 48, 64, 128, false);
    }

    public RecorderManager(
            Server server,
            int bufferSeconds,
            int nearbyRadius,
            int packetLimit,
            boolean saveChatContent
    ) {
        this(server, bufferSeconds, nearbyRadius, 64, packetLimit, saveChatContent);
    }

    public RecorderManager(
            Server server,
            int bufferSeconds,
            int nearbyRadius,
            int maxLivingActors,
            int packetLimit,
            boolean saveChatContent
    ) {
        this(
                server,
                bufferSeconds,
                nearbyRadius,
                maxLivingActors,
                packetLimit,
                saveChatContent,
                new PaperProfileSnapshotProvider()
        );
    }

    /**
     * Package-private so that a different ProfileSnapshotProvider can be supplied; the public
     * constructors all pass PaperProfileSnapshotProvider.
     */
    RecorderManager(
            Server server,
            int bufferSeconds,
            int nearbyRadius,
            int maxLivingActors,
            int packetLimit,
            boolean saveChatContent,
            ProfileSnapshotProvider profileProvider
    ) {
        this.server = server;
        if (bufferSeconds <= 0) {
            throw new IllegalArgumentException("bufferSeconds must be greater than zero");
        }
        // For example, 30 seconds gives 600 frames; multiplyExact throws ArithmeticException
        // instead of wrapping on huge values.
        this.capacity = Math.multiplyExact(bufferSeconds, TICKS_PER_SECOND);
        if (nearbyRadius <= 0 || maxLivingActors <= 0 || packetLimit <= 0) {
            throw new IllegalArgumentException("Recorder bounds must be positive");
        }
        this.nearbyRadius = nearbyRadius;
        // Larger requests are cut to 128, which also bounds actorRingCapacity.
        this.maxLivingActors = Math.min(128, maxLivingActors);
        this.packetLimit = packetLimit;
        this.saveChatContent = saveChatContent;
        this.profileProvider = Objects.requireNonNull(profileProvider, "profileProvider");
    }

    public void start() {
        // Registers players who were already online before any join event reached this listener.
        server.getOnlinePlayers().forEach(this::startRecording);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        startRecording(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes every per-player store, including the collector, so events not yet frozen are
        // lost; a later sample or recordPacket for the same UUID recreates fresh stores through
        // computeIfAbsent.
        recordings.remove(event.getPlayer().getUniqueId());
        actors.remove(event.getPlayer().getUniqueId());
        events.remove(event.getPlayer().getUniqueId());
        packets.remove(event.getPlayer().getUniqueId());
        profiles.remove(event.getPlayer().getUniqueId());
        worldTimes.remove(event.getPlayer().getUniqueId());
        evidence.remove(event.getPlayer().getUniqueId());
    }

    public void sampleOnlinePlayers(long tick) {
        currentTick.set(tick);
        for (Player player : server.getOnlinePlayers()) {
            // The player's own profile is refreshed every tick in its own profile map, keyed by
            // its UUID, next to the profiles of actors seen near it.
            profiles.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>())
                    .put(player.getUniqueId(), profileProvider.player(player));
            // computeIfAbsent lets sampling work even for players that start or onJoin never
            // registered.
            TickRingBuffer<PlayerFrame> buffer = recordings.computeIfAbsent(player.getUniqueId(),
                    ignored -> new TickRingBuffer<>(capacity));
            Vector velocity = player.getVelocity();
            // Head yaw is filled with body yaw, while ping, fire ticks and the first TPS entry are
            // clamped at zero.
            buffer.add(new PlayerFrame(
                    tick,
                    player.getUniqueId(),
                    player.getWorld().getKey().toString(),
                    new Vec3(player.getX(), player.getY(), player.getZ()),
                    new Rotation(player.getYaw(), player.getPitch(), player.getYaw()),
                    new Vec3(velocity.getX(), velocity.getY(), velocity.getZ()),
                    player.getPose().name(),
                    player.isOnGround(),
                    equipment(player),
                    player.getInventory().getHeldItemSlot(),
                    player.getHealth(),
                    player.getFoodLevel(),
                    Math.max(0, player.getPing()),
                    Math.max(0.0D, server.getTPS()[0]),
                    Math.max(0, player.getFireTicks())
            ));
            sampleNearbyActors(player, tick);
            // World time is stored once a second, on ticks 0, 20, 40 and so on, always with
            // relative set to false.
            if (tick % TICKS_PER_SECOND == 0L) {
                worldTimes.computeIfAbsent(player.getUniqueId(), ignored -> new TickRingBuffer<>(capacity))
                        .add(new WorldTimeFrame(
                                tick,
                                player.getWorld().getKey().toString(),
                                player.getWorld().getTime(),
                                false
                        ));
            }
            // Freezing drains everything the collector gathered since the previous sample and
            // stamps it with this tick, so an event that arrives between samples lands on the next
            // sampled tick.
            TickEvidenceSnapshot snapshot = collector(player.getUniqueId()).freeze(tick);
            TickRingBuffer<ReplayEvent> eventBuffer = events.computeIfAbsent(
                    player.getUniqueId(),
                    ignored -> new TickRingBuffer<>(capacity * 4));
            snapshot.events().forEach(eventBuffer::add);
            TickRingBuffer<PacketEvidence> packetBuffer = packets.computeIfAbsent(
                    player.getUniqueId(),
                    ignored -> new TickRingBuffer<>(capacity * 8));
            snapshot.packets().forEach(packetBuffer::add);
        }
    }

    /**
     * Returns an empty list for a player with no ring, otherwise the ring's own snapshot.
     */
    public List<PlayerFrame> snapshot(UUID playerId) {
        TickRingBuffer<PlayerFrame> buffer = recordings.get(playerId);
        return buffer == null ? List.of() : buffer.snapshot();
    }

    public List<ActorFrame> actorSnapshot(UUID playerId) {
        TickRingBuffer<ActorFrame> buffer = actors.get(playerId);
        return buffer == null ? List.of() : buffer.snapshot();
    }

    public List<ReplayEvent> eventSnapshot(UUID playerId) {
        TickRingBuffer<ReplayEvent> buffer = events.get(playerId);
        return buffer == null ? List.of() : buffer.snapshot();
    }

    public List<PacketEvidence> packetSnapshot(UUID playerId) {
        TickRingBuffer<PacketEvidence> buffer = packets.get(playerId);
        return buffer == null ? List.of() : buffer.snapshot();
    }

    public Map<UUID, ReplayProfile> profileSnapshot(UUID playerId) {
        Map<UUID, ReplayProfile> values = profiles.get(playerId);
        // Map.copyOf returns an immutable copy, so callers don't see later profile updates.
        return values == null ? Map.of() : Map.copyOf(values);
    }

    public List<WorldTimeFrame> worldTimeSnapshot(UUID playerId) {
        TickRingBuffer<WorldTimeFrame> buffer = worldTimes.get(playerId);
        return buffer == null ? List.of() : buffer.snapshot();
    }

    public void recordPacket(
            UUID playerId,
            PacketDirection direction,
            String name,
            Map<String, String> fields
    ) {
        // Creates a collector if none exists, so a packet for a player who has already quit starts
        // a new one.
        collector(playerId).recordPacket(playerId, direction, name, fields);
    }

    /**
     * ignoreCancelled skips cancelled events, so only actions that went ahead are recorded; the
     * same holds for the other handlers that set it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        recordEvent(
                event.getPlayer(),
                ReplayEventType.INTERACT,
                Map.of(
                        "action",
                        event.getAction().name(),
                        "item",
                        event.getMaterial().getKey().toString()
                ));
    }

    @EventHandler(ignoreCancelled = true)
    public void onAnimation(PlayerAnimationEvent event) {
        recordEvent(
                event.getPlayer(),
                ReplayEventType.SWING,
                Map.of("animation", event.getAnimationType().name()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectile(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        ProjectileSource source = projectile.getShooter();
        // Only projectiles shot by players are recorded, filed under the shooter, with the launch
        // position rounded by coordinate.
        if (source instanceof Player player) {
            recordEvent(
                    player,
                    ReplayEventType.PROJECTILE,
                    Map.of(
                            "projectile",
                            projectile.getType().getKey().toString(),
                            "x",
                            coordinate(projectile.getX()),
                            "y",
                            coordinate(projectile.getY()),
                            "z",
                            coordinate(projectile.getZ())
                    ));
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        recordEvent(
                event.getPlayer(),
                ReplayEventType.WORLD_CHANGE,
                Map.of(
                        "from",
                        event.getFrom().getKey().toString(),
                        "to",
                        event.getPlayer().getWorld().getKey().toString()
                ));
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a Player that is the direct damager counts, so an arrow hit records no ATTACK; the
        // victim still gets DAMAGE, with the arrow's UUID as the source.
        Player attacker = event.getDamager() instanceof Player player ? player : null;
        if (attacker != null) {
            recordEvent(
                    attacker,
                    ReplayEventType.ATTACK,
                    Map.of(
                            "target",
                            event.getEntity().getUniqueId().toString(),
                            "damage",
                            String.format(Locale.ROOT, "%.3f", event.getFinalDamage())
                    ));
        }
        // When one player hits another, both branches run: ATTACK goes into the attacker's
        // collector and DAMAGE into the victim's.
        if (event.getEntity() instanceof Player victim) {
            recordEvent(
                    victim,
                    ReplayEventType.DAMAGE,
                    Map.of(
                            "source",
                            event.getDamager().getUniqueId().toString(),
                            "damage",
                            String.format(Locale.ROOT, "%.3f", event.getFinalDamage())
                    ));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // For a break, before is the broken block's type and after is always air.
        recordEvent(
                event.getPlayer(),
                ReplayEventType.BLOCK_CHANGE,
                blockDetails(
                        "break",
                        event.getBlock().getType().getKey().toString(),
                        event.getBlock().getType().getKey().toString(),
                        Material.AIR.getKey().toString(),
                        event.getBlock().getWorld().getKey().toString(),
                        event.getBlock().getX(),
                        event.getBlock().getY(),
                        event.getBlock().getZ()
                ));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // For a place, before comes from the replaced state and after from the placed block, so
        // block and after describe the same block.
        recordEvent(
                event.getPlayer(),
                ReplayEventType.BLOCK_CHANGE,
                blockDetails(
                        "place",
                        event.getBlock().getType().getKey().toString(),
                        event.getBlockReplacedState().getType().getKey().toString(),
                        event.getBlockPlaced().getType().getKey().toString(),
                        event.getBlock().getWorld().getKey().toString(),
                        event.getBlock().getX(),
                        event.getBlock().getY(),
                        event.getBlock().getZ()
                ));
    }

    private Map<String, String> blockDetails(
            String action,
            String block,
            String before,
            String after,
            String world,
            int x,
            int y,
            int z
    ) {
        // Map.of builds an immutable map and throws on a null value, so every detail must be
        // non-null.
        return Map.of(
                "action",
                action,
                "block",
                block,
                "before",
                before,
                "after",
                after,
                "world",
                world,
                "x",
                Integer.toString(x),
                "y",
                Integer.toString(y),
                "z",
                Integer.toString(z)
        );
    }

    private String coordinate(double value) {
        // For example, 12.34567 becomes "12.346".
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private void startRecording(Player player) {
        // putIfAbsent keeps existing rings when both start and onJoin see the same player, so a
        // repeated call doesn't wipe history.
        recordings.putIfAbsent(player.getUniqueId(), new TickRingBuffer<>(capacity));
        actors.putIfAbsent(player.getUniqueId(), new TickRingBuffer<>(actorRingCapacity()));
        events.putIfAbsent(player.getUniqueId(), new TickRingBuffer<>(capacity * 4));
        packets.putIfAbsent(player.getUniqueId(), new TickRingBuffer<>(capacity * 8));
        profiles.putIfAbsent(player.getUniqueId(), new HashMap<>());
        worldTimes.putIfAbsent(player.getUniqueId(), new TickRingBuffer<>(capacity));
        evidence.putIfAbsent(
                player.getUniqueId(),
                new TickEvidenceCollector(packetLimit, saveChatContent)
        );
    }

    private TickEvidenceCollector collector(UUID playerId) {
        return evidence.computeIfAbsent(
                playerId,
                ignored -> new TickEvidenceCollector(packetLimit, saveChatContent));
    }

    private void recordEvent(Player player, ReplayEventType type, Map<String, String> details) {
        // The event is tagged with the actor id derived from the player's UUID, the same id
        // addActor gives that player's ActorFrame in other players' recordings, so events can be
        // matched to actor frames.
        collector(player.getUniqueId()).recordEvent(actorId(player.getUniqueId()), type, details);
    }

    /**
     * Size of the actor ring: capacity times the entries per tick, which is 64/4+16 = 32 with 64
     * living actors and 48 with 128.
     */
    private int actorRingCapacity() {
        int actorFramesPerTick = Math.max(16, maxLivingActors / 4 + 16);
        // For example, 30 seconds with 64 actors gives 600 × 32 = 19200 actor frames; overflow
        // throws instead of wrapping.
        return Math.multiplyExact(capacity, actorFramesPerTick);
    }

    private void sampleNearbyActors(Player target, long tick) {
        TickRingBuffer<ActorFrame> buffer = actors.computeIfAbsent(
                target.getUniqueId(),
                ignored -> new TickRingBuffer<>(actorRingCapacity())
        );
        // getNearbyEntities takes half-sizes of a box, so this searches a cube 2 × radius wide
        // around the player, not a sphere; only living entities other than the target are kept.
        List<LivingEntity> nearby = target.getNearbyEntities(nearbyRadius, nearbyRadius, nearbyRadius).stream()
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .filter(entity -> !entity.equals(target))
                .toList();
        // Nearby players are sampled every tick; other living entities every fourth tick, nearest first and capped.
        nearby.stream()
                .filter(Player.class::isInstance)
                .forEach(entity -> addActor(target, entity, tick, buffer));
        // For example, ticks 8 and 12 also record mobs, while ticks 9 to 11 record only players.
        if (tick % 4L != 0L) {
            return;
        }
        nearby.stream()
                .filter(entity -> !(entity instanceof Player))
                .sorted(Comparator.comparingDouble(
                        entity -> entity.getLocation().distanceSquared(target.getLocation())))
                .limit(maxLivingActors)
                .forEach(entity -> addActor(target, entity, tick, buffer));
    }

    private void addActor(
            Player target,
            LivingEntity entity,
            long tick,
            TickRingBuffer<ActorFrame> buffer
    ) {
        ReplayProfile profile = entity instanceof Player player
                ? profileProvider.player(player) : profileProvider.living(entity);
        // Profiles go into the observing player's map keyed by profile id, so an actor seen every
        // tick keeps one entry, replaced by the latest snapshot.
        profiles.computeIfAbsent(target.getUniqueId(), ignored -> new HashMap<>())
                .put(profile.id(), profile);
        // LinkedHashMap keeps the keys in the order pose, glowing, silent, fire-ticks.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("pose", entity.getPose().name());
        metadata.put("glowing", Boolean.toString(entity.isGlowing()));
        metadata.put("silent", Boolean.toString(entity.isSilent()));
        metadata.put("fire-ticks", Integer.toString(entity.getFireTicks()));
        buffer.add(new ActorFrame(
                tick,
                actorId(entity.getUniqueId()),
                profile.id(),
                profile.accountName(),
                profile.kind(),
                entity.getWorld().getKey().toString(),
                new Vec3(entity.getX(), entity.getY(), entity.getZ()),
                new Rotation(entity.getYaw(), entity.getPitch(), entity.getYaw()),
                equipment(entity),
                true,
                new ActorMetadata(metadata)
        ));
    }

    private int actorId(UUID id) {
        // Clearing the sign bit keeps the id non-negative, so a hashCode of -5 becomes 2147483643;
        // zero becomes 1 because ReplayEvent rejects actor ids below 1.
        int value = id.hashCode() & Integer.MAX_VALUE;
        return value == 0 ? 1 : value;
    }

    private EquipmentSnapshot equipment(Player player) {
        return equipment((LivingEntity) player);
    }

    private EquipmentSnapshot equipment(LivingEntity entity) {
        Map<String, String> slots = new LinkedHashMap<>();
        EntityEquipment equipment = entity.getEquipment();
        // An entity without equipment gets an empty snapshot rather than null.
        if (equipment == null) {
            return new EquipmentSnapshot(slots);
        }
        // Slots are added in a fixed order, main hand to boots, and empty slots are left out.
        putItem(slots, "main_hand", equipment.getItemInMainHand());
        putItem(slots, "off_hand", equipment.getItemInOffHand());
        putItem(slots, "helmet", equipment.getHelmet());
        putItem(slots, "chestplate", equipment.getChestplate());
        putItem(slots, "leggings", equipment.getLeggings());
        putItem(slots, "boots", equipment.getBoots());
        return new EquipmentSnapshot(slots);
    }

    private void putItem(Map<String, String> slots, String slot, ItemStack item) {
        // Entries look like "minecraft:diamond_sword*1", the item key, then '*' and the stack
        // size; null and air stacks add no key at all.
        if (item != null && !item.getType().isAir()) {
            slots.put(slot, item.getType().getKey().toString() + "*" + item.getAmount());
        }
    }
}
