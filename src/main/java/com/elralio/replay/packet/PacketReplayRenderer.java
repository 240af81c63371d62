/*
 * Shows a recorded replay to one viewer using client-side packets only, so the server's real
 * entities and blocks stay untouched. prepare stores a block scene for the viewer. Each render
 * call compares the snapshot with the per-viewer entity registry. It spawns new players and
 * actors, teleports ones already spawned, and resends head look, metadata and equipment. It then
 * destroys entities the snapshot no longer contains and applies block overrides, event effects and
 * world time. clear drops all per-viewer state and, if the viewer is still online, undoes the sent
 * visuals. Every piece of state is keyed by the viewer's UUID, so viewers never share entity ids,
 * profiles or block overrides.
 */
package com.elralio.replay.packet;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.EquipmentSnapshot;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayProfile;
import com.elralio.replay.PlaybackSnapshot;
import com.elralio.replay.ReplayBlockScene;
import com.elralio.replay.ReplayEntityPresentation;
import com.elralio.replay.ReplayEntityRegistry;
import com.elralio.replay.ReplayRenderer;
import com.elralio.replay.ReplaySpawnPacketPolicy;
import com.elralio.storage.ReplayData;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfo;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public final class PacketReplayRenderer implements ReplayRenderer
{
    private final Server server;
    /**
     * Maps each viewer's registry keys ("player:<uuid>" or "actor:<id>") to client-side entity
     * ids.
     */
    private final ReplayEntityRegistry entities=new ReplayEntityRegistry();
    /**
     * Fake tab-list profiles per viewer, stored under the same keys as the registry, so keys
     * returned by removeMissing can find the profile to remove.
     */
    private final Map<UUID,Map<String,UserProfile>> profiles=new HashMap<>();
    /**
     * Per viewer, the server's real block data at each position the replay has overridden, kept so
     * clear can put it back.
     */
    private final Map<UUID,Map<BlockPosition,BlockData>> changedBlocks=new HashMap<>();
    private final Map<UUID,ReplayBlockScene> blockScenes=new HashMap<>();

    public PacketReplayRenderer(Server server)
    {
        this.server=server;
    }

    @Override
    public void prepare(UUID viewerId, ReplayData replay)
    {
        // Replaces any scene built earlier for this viewer. If render runs without prepare, it
        // simply draws no blocks.
        blockScenes.put(viewerId,new ReplayBlockScene(replay.events()));
    }

    @Override
    public void render(UUID viewerId,PlaybackSnapshot previous,PlaybackSnapshot current)
    {
        // Throws IllegalStateException when the viewer is offline, so no state is touched for a
        // missing player.
        Player viewer=requireViewer(viewerId);
        // Collects every key seen in this frame. Registered keys missing from it are destroyed
        // after both loops.
        Set<String>active=new HashSet<>();

        for(PlayerFrame frame:current.players())
        {
            String key="player:"+frame.playerId();
            active.add(key);
            // Read before the entity id is requested, and decides between spawning and
            // teleporting.
            boolean spawned=entities.contains(viewerId,key);
            int entityId=entities.entityId(viewerId,key);
            if(!spawned)
            {
                // The profile is cached per viewer, so a respawn reuses the same fake UUID and
                // name.
                UserProfile profile=profile(viewerId,frame,current.profiles().get(frame.playerId()));
                // The client must know the player's profile from a tab-list entry before a player
                // entity can spawn, so this add always comes first.
                sendPlayerInfoAdd(viewer,profile);
                spawnPlayer(viewer,entityId,profile,vector(frame),frame.yaw(),frame.pitch(),frame.rotation().headYaw());
            }
            else
            {
                send(viewer,new WrapperPlayServerEntityTeleport(entityId,vector(frame),frame.yaw(),frame.pitch(),frame.onGround()));
            }
            // Sent every frame because the teleport packet carries only body yaw and pitch.
            send(viewer,new WrapperPlayServerEntityHeadLook(entityId,frame.rotation().headYaw()));
            sendPresentation(viewer,entityId,ReplayEntityPresentation.from(frame.pose(),frame.fireTicks()));
            // Passing the previous frame lets slots that emptied since then be cleared to air.
            sendEquipment(viewer,entityId,previousFrame(previous,frame.playerId()),frame.equipment());
        }

        for(ActorFrame actor:current.actors())
        {
            // A hidden actor is left out of active, so if it was spawned earlier it is destroyed
            // below.
            if(!actor.visible())
            {
                continue;
            }
            String key="actor:"+actor.actorId();
            active.add(key);
            boolean spawned=entities.contains(viewerId,key);
            int entityId=entities.entityId(viewerId,key);
            ReplayProfile replayProfile=current.profiles().get(actor.profileId());
            Vector3d position=new Vector3d(actor.position().x(),actor.position().y(),actor.position().z());
            // Actors of kind "PLAYER", in any letter case, are drawn as fake players with a tab
            // entry. All other kinds are spawned as plain entities.
            if("PLAYER".equalsIgnoreCase(actor.kind()))
            {
                UserProfile profile=actorProfile(viewerId,actor,replayProfile);
                if(!spawned)
                {
                    sendPlayerInfoAdd(viewer,profile);
                    spawnPlayer(viewer,entityId,profile,position,actor.rotation().yaw(),
                            actor.rotation().pitch(),actor.rotation().headYaw());
                }
                else
                {
                    send(viewer,new WrapperPlayServerEntityTeleport(entityId,position,
                            actor.rotation().yaw(),actor.rotation().pitch(),true));
                }
            }
            else if(!spawned)
            {
                // Uses the recorded profile's entity type when one exists and otherwise falls back
                // to the actor kind.
                String entityType=replayProfile==null?actor.kind():replayProfile.entityType();
                // If the type does not resolve, no spawn packet is sent, yet the head-look,
                // metadata and equipment packets below still target this id.
                ReplayEntityTypeResolver.resolve(entityType).ifPresent(type->send(viewer,
                        new WrapperPlayServerSpawnEntity(entityId,Optional.of(actor.profileId()),type,position,
                                actor.rotation().pitch(),actor.rotation().yaw(),actor.rotation().headYaw(),
                                0,Optional.of(new Vector3d(0,0,0)))));
            }
            else
            {
                send(viewer,new WrapperPlayServerEntityTeleport(entityId,position,
                        actor.rotation().yaw(),actor.rotation().pitch(),true));
            }
            send(viewer,new WrapperPlayServerEntityHeadLook(entityId,actor.rotation().headYaw()));
            sendPresentation(viewer,entityId,ReplayEntityPresentation.from(actor.metadata()));
            // No previous frame is passed here, so only the slots the actor holds in this frame
            // are sent.
            sendEquipment(viewer,entityId,null,actor.equipment());
        }

        // Returns registry key to entity id for every key that is no longer active.
        Map<String,Integer> removed=entities.removeMissing(viewerId,active);
        if(!removed.isEmpty())
        {
            send(viewer,new WrapperPlayServerDestroyEntities(removed.values().stream()
                    .mapToInt(Integer::intValue).toArray()));
            Map<String,UserProfile> viewerProfiles=profiles.get(viewerId);
            if(viewerProfiles!=null)
            {
                // Non-player actors never got a profile, so their lookups return null and are
                // filtered out.
                List<UserProfile>removedProfiles=removed.keySet().stream()
                        .map(viewerProfiles::remove).filter(Objects::nonNull).toList();
                if(!removedProfiles.isEmpty())
                {
                    sendPlayerInfoRemove(viewer,removedProfiles);
                }
            }
        }

        // Blocks, events and time are applied after the entities are in place.
        renderBlockScene(viewer,current.tick());
        renderEvents(viewer,current);
        // Applied only when the snapshot carries a world time. The relative flag is passed through
        // unchanged.
        current.worldTime().ifPresent(time->viewer.setPlayerTime(time.time(),time.relative()));
    }

    @Override
    public void clear(UUID viewerId)
    {
        Player viewer=server.getPlayer(viewerId);
        // Registry, profile and block state are released even when the viewer has gone offline.
        int[]entityIds=entities.release(viewerId);
        Map<String,UserProfile>removedProfiles=profiles.remove(viewerId);
        blockScenes.remove(viewerId);
        Map<BlockPosition,BlockData>restore=changedBlocks.remove(viewerId);
        if(viewer==null)
        {
            return;
        }
        // Undoes the setPlayerTime calls made by render.
        viewer.resetPlayerTime();
        if(entityIds.length>0)
        {
            send(viewer,new WrapperPlayServerDestroyEntities(entityIds));
        }
        if(removedProfiles!=null&&!removedProfiles.isEmpty())
        {
            sendPlayerInfoRemove(viewer,new ArrayList<>(removedProfiles.values()));
        }
        if(restore!=null)
        {
            // Sends back the server state captured at the first override of each block.
            restore.forEach((position,data)->viewer.sendBlockChange(position.location(),data));
        }
    }

    private void renderEvents(Player viewer,PlaybackSnapshot current)
    {
        // With no recorded players, no event is rendered at all, not even particles.
        if(current.players().isEmpty())
        {
            return;
        }
        // Every event is shown on the first player frame's entity, which render has already
        // registered this frame.
        int entityId=entities.entityId(viewer.getUniqueId(),"player:"+current.players().get(0).playerId());

        current.events().forEach(event->{
            // SWING and ATTACK both play the main-arm swing and DAMAGE plays the hurt animation.
            // Other types get no animation.
            WrapperPlayServerEntityAnimation.EntityAnimationType animation=switch(event.type())
            {
                case SWING,ATTACK->WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM;
                case DAMAGE->WrapperPlayServerEntityAnimation.EntityAnimationType.HURT;
                default->null;
            };

            if(animation!=null)
            {
                send(viewer,new WrapperPlayServerEntityAnimation(entityId,animation));
            }

            // Throws IllegalStateException if the first player's world is not loaded.
            Location focus=replayLocation(current.players().get(0));
            switch(event.type())
            {
                case ATTACK->{
                    // Particles appear one block above the feet (1.3 blocks for PROJECTILE) with
                    // small spreads, and the sound plays at the feet.
                    viewer.spawnParticle(Particle.CRIT,focus.clone().add(0,1.0,0),6,0.25,0.40,0.25,0.05);
                    viewer.playSound(focus,Sound.ENTITY_PLAYER_ATTACK_STRONG,0.8f,1.0f);
                }
                case DAMAGE->{
                    viewer.spawnParticle(Particle.DAMAGE_INDICATOR,focus.clone().add(0,1.0,0),4,0.20,0.35,0.20,0.05);
                    viewer.playSound(focus,Sound.ENTITY_PLAYER_HURT,0.7f,1.0f);
                }
                case PROJECTILE->{
                    viewer.spawnParticle(Particle.CRIT,focus.clone().add(0,1.3,0),4,0.15,0.15,0.15,0.04);
                    viewer.playSound(focus,Sound.ENTITY_ARROW_SHOOT,0.7f,1.0f);
                }
                default->{}
            }
        });
    }

    private void renderBlockScene(Player viewer,long tick)
    {
        ReplayBlockScene scene=blockScenes.get(viewer.getUniqueId());
        if(scene==null||scene.isEmpty())
        {
            return;
        }
        // statesAt gives position to material name for the tick. Every state in it is resent on
        // each render.
        scene.statesAt(tick).forEach((position,materialName)->{
            NamespacedKey worldKey=NamespacedKey.fromString(position.world());
            World world=worldKey==null?null:server.getWorld(worldKey);
            Material material=Material.matchMaterial(materialName);
            // Skips unknown worlds, unknown materials, and materials that are neither a block nor
            // air, such as items.
            if(world==null||material==null||(!material.isBlock()&&!material.isAir()))
            {
                return;
            }

            Location location=new Location(world,position.x(),position.y(),position.z());
            BlockPosition blockPosition=new BlockPosition(location);

            // Capture the server-authoritative state only once, before its first replay override.
            changedBlocks.computeIfAbsent(viewer.getUniqueId(),ignored->new HashMap<>())
                    .putIfAbsent(blockPosition,location.getBlock().getBlockData());
            // createBlockData uses the material's default state.
            viewer.sendBlockChange(location,material.createBlockData());
        });
    }

    private void spawnPlayer(Player viewer,int entityId,UserProfile profile,Vector3d position,
                             float yaw,float pitch,float headYaw)
    {
        // The server's protocol version, not the viewer's, picks the spawn packet. When the policy
        // allows it, the generic spawn packet with type PLAYER is used.
        int version=PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion();
        if(ReplaySpawnPacketPolicy.usesSpawnEntity(version))
        {
            send(viewer,new WrapperPlayServerSpawnEntity(entityId,Optional.of(profile.getUUID()),
                    EntityTypes.PLAYER,position,pitch,yaw,headYaw,0,Optional.of(new Vector3d(0,0,0))));
        }
        else
        {
            // The older player spawn packet is sent with an empty metadata list.
            send(viewer,new WrapperPlayServerSpawnPlayer(entityId,profile.getUUID(),position,yaw,pitch,List.of()));
        }
    }

    private Location replayLocation(PlayerFrame frame)
    {
        NamespacedKey key=NamespacedKey.fromString(frame.world());
        World world=key==null?null:server.getWorld(key);
        if(world==null)
        {
            // Callers get an exception instead of a location in a null world.
            throw new IllegalStateException("Replay world is unavailable: "+frame.world());
        }
        return new Location(world,frame.x(),frame.y(),frame.z());
    }

    private void sendEquipment(Player viewer,int entityId,PlayerFrame previous,EquipmentSnapshot current)
    {
        // Takes the union of current and previous slot names. Example: previous {main_hand,
        // helmet} and current {main_hand} sends the current main_hand item plus air for the
        // helmet, because item(null) yields air.
        Set<String> slots=new HashSet<>(current.slots().keySet());
        if(previous!=null)
        {
            slots.addAll(previous.equipment().slots().keySet());
        }
        List<Equipment> equipment=new ArrayList<>();
        for(String slotName:slots)
        {
            EquipmentSlot slot=equipmentSlot(slotName);
            // Slot names not listed in equipmentSlot are dropped.
            if(slot==null)
            {
                continue;
            }
            equipment.add(new Equipment(slot,item(current.slots().get(slotName))));
        }
        // Nothing is sent when no slot maps, so an empty equipment packet is never built.
        if(!equipment.isEmpty())
        {
            send(viewer,new WrapperPlayServerEntityEquipment(entityId,equipment));
        }
    }

    private void sendPresentation(Player viewer,int entityId,ReplayEntityPresentation presentation)
    {
        // Index 0 carries the entity flags byte and index 6 the pose. Both are rewritten every
        // frame, even when nothing has changed.
        send(viewer,new WrapperPlayServerEntityMetadata(entityId,List.of(
                new EntityData(0,EntityDataTypes.BYTE,presentation.flags()),
                new EntityData(6,EntityDataTypes.ENTITY_POSE,presentation.pose()))));
    }

    private ItemStack item(String serialized)
    {
        if(serialized==null)
        {
            return SpigotConversionUtil.fromBukkitItemStack(new org.bukkit.inventory.ItemStack(Material.AIR));
        }
        // The format is "material*amount", split at the first asterisk. Example: "diamond_sword*3"
        // gives a diamond sword stack of 3, and "stone" gives 1. A non-numeric amount throws
        // NumberFormatException.
        String[] parts=serialized.split("\\*",2);
        Material material=Material.matchMaterial(parts[0]);
        if(material==null)
        {
            // Unknown material names still render, as stone.
            material=Material.STONE;
        }
        // An amount of zero or below is raised to 1.
        int amount=parts.length==2?Math.max(1,Integer.parseInt(parts[1])):1;
        return SpigotConversionUtil.fromBukkitItemStack(new org.bukkit.inventory.ItemStack(material,amount));
    }

    private EquipmentSlot equipmentSlot(String value)
    {
        return switch(value)
        {
            case "main_hand"->EquipmentSlot.MAIN_HAND;
            case "off_hand"->EquipmentSlot.OFF_HAND;
            case "helmet"->EquipmentSlot.HELMET;
            case "chestplate"->EquipmentSlot.CHEST_PLATE;
            case "leggings"->EquipmentSlot.LEGGINGS;
            case "boots"->EquipmentSlot.BOOTS;
            // Returns null for any other name, and sendEquipment skips those slots.
            default->null;
        };
    }

    private PlayerFrame previousFrame(PlaybackSnapshot previous,UUID playerId)
    {
        // Linear search. It returns null when there is no previous snapshot or the player was not
        // in it.
        return previous==null?null:previous.players().stream()
                .filter(frame->frame.playerId().equals(playerId)).findFirst().orElse(null);
    }

    private UserProfile profile(UUID viewer,PlayerFrame frame,ReplayProfile recorded)
    {
        return profiles.computeIfAbsent(viewer,ignored->new HashMap<>())
                .computeIfAbsent("player:"+frame.playerId(),ignored->{
                    // A name-based UUID built from a fixed prefix, the viewer and the player gives
                    // the same fake UUID on every call for a pair, while each viewer gets a
                    // different one.
                    UUID replayUuid=UUID.nameUUIDFromBytes(("elralio:"+viewer+":"+frame.playerId())
                            .getBytes(StandardCharsets.UTF_8));
                    // The fallback name is "Cvr_" plus the first 8 characters of the player UUID,
                    // for example "Cvr_1a2b3c4d".
                    return userProfile(replayUuid,recorded,"Cvr_"+frame.playerId().toString().substring(0,8));
                });
    }

    private UserProfile actorProfile(UUID viewer,ActorFrame actor,ReplayProfile recorded)
    {
        String key="actor:"+actor.actorId();
        return profiles.computeIfAbsent(viewer,ignored->new HashMap<>())
                .computeIfAbsent(key,ignored->{
                    // Hashes the registry key itself, so the fake UUID matches the actor's key and
                    // the viewer.
                    UUID replayUuid=UUID.nameUUIDFromBytes(("elralio:"+viewer+":"+key)
                            .getBytes(StandardCharsets.UTF_8));
                    return userProfile(replayUuid,recorded,actor.name());
                });
    }

    private UserProfile userProfile(UUID replayUuid,ReplayProfile recorded,String fallbackName)
    {
        // The recorded account name wins over the fallback, and both go through sanitizeName.
        String name=sanitizeName(recorded==null?fallbackName:recorded.accountName());
        // A texture property is attached only when the recorded profile has a skin.
        List<TextureProperty> textures=recorded==null?List.of():recorded.skin()
                .map(skin->List.of(new TextureProperty("textures",skin.value(),skin.signature())))
                .orElseGet(List::of);
        return new UserProfile(replayUuid,name,textures);
    }

    static String sanitizeName(String value)
    {
        // Characters outside letters, digits and underscore become underscores, so "Steve Jr."
        // becomes "Steve_Jr_". Null or empty input becomes "Actor", and the result is cut to 16
        // characters.
        String name=value==null?"":value.replaceAll("[^A-Za-z0-9_]","_");
        if(name.isEmpty())
        {
            name="Actor";
        }
        return name.length()>16?name.substring(0,16):name;
    }

    private void sendPlayerInfoAdd(Player viewer,UserProfile profile)
    {
        ClientVersion version=PacketEvents.getAPI().getPlayerManager().getClientVersion(viewer);
        // Clients at 1.19.3 or newer get the split info-update packet, and older clients get the
        // legacy ADD_PLAYER action.
        if(version.isNewerThanOrEquals(ClientVersion.V_1_19_3))
        {
            // Listed in the tab list, latency 0, survival mode, with the display name set to the
            // profile name.
            var info=new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                    profile,true,0,GameMode.SURVIVAL,Component.text(profile.getName()),null);
            send(viewer,new WrapperPlayServerPlayerInfoUpdate(EnumSet.of(
                    WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY,
                    WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME
            ),info));
        }
        else
        {
            var data=new WrapperPlayServerPlayerInfo.PlayerData(Component.text(profile.getName()),
                    profile,GameMode.SURVIVAL,0);
            send(viewer,new WrapperPlayServerPlayerInfo(WrapperPlayServerPlayerInfo.Action.ADD_PLAYER,data));
        }
    }

    private void sendPlayerInfoRemove(Player viewer,List<UserProfile> removed)
    {
        ClientVersion version=PacketEvents.getAPI().getPlayerManager().getClientVersion(viewer);
        // The version split matches sendPlayerInfoAdd: newer clients remove by UUID only, and
        // older ones need full player data with REMOVE_PLAYER.
        if(version.isNewerThanOrEquals(ClientVersion.V_1_19_3))
        {
            send(viewer,new WrapperPlayServerPlayerInfoRemove(
                    removed.stream().map(UserProfile::getUUID).toList()));
        }
        else
        {
            List<WrapperPlayServerPlayerInfo.PlayerData> data=removed.stream()
                    .map(profile->new WrapperPlayServerPlayerInfo.PlayerData(
                            Component.text(profile.getName()),profile,GameMode.SURVIVAL,0))
                    .toList();
            send(viewer,new WrapperPlayServerPlayerInfo(WrapperPlayServerPlayerInfo.Action.REMOVE_PLAYER,data));
        }
    }

    private Vector3d vector(PlayerFrame frame)
    {
        return new Vector3d(frame.x(),frame.y(),frame.z());
    }

    private void send(Player viewer,PacketWrapper<?> packet)
    {
        // Every packet in this class is sent through PacketEvents to this single viewer.
        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer,packet);
    }

    private Player requireViewer(UUID viewerId)
    {
        Player viewer=server.getPlayer(viewerId);
        if(viewer==null)
        {
            throw new IllegalStateException("Replay viewer is not online");
        }
        return viewer;
    }

    /**
     * Block coordinates plus world. Record equality means any locations inside the same block
     * share one map entry in changedBlocks.
     */
    private record BlockPosition(World world,int x,int y,int z)
    {
        private BlockPosition(Location location)
        {
            this(location.getWorld(),location.getBlockX(),location.getBlockY(),location.getBlockZ());
        }

        private Location location()
        {
            // Rebuilds the block's corner location for sendBlockChange.
            return new Location(world,x,y,z);
        }
    }
}
