/*
 * Checks what a capture saves from the rolling recording, reading back the file the capture wrote.
 * One test checks the record kinds: a frame per tick, nearby actors, events, packet evidence,
 * world times and profiles. Another checks that only the newest buffer seconds survive. The last
 * drives TickEvidenceCollector directly, covering chat field removal, the packet limit and
 * one-time handover of a tick.
 */
package com.elralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.PacketDirection;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayEventType;
import com.elralio.recording.TickEvidenceCollector;
import com.elralio.recording.TickEvidenceSnapshot;
import com.elralio.recording.WorldTimeFrame;
import com.elralio.storage.ReplayCodec;
import com.elralio.storage.ReplayData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 3: the rolling recording, as a capture saves it. */
class RecordingTest extends ServerTest {
    private ReplayData captured(String target) throws Exception {
        // Replay files are named by the capture id padded to six digits, such as 000001.cvr.
        return ReplayCodec.read(data().resolve("replays").resolve("%06d.cvr".formatted(capture(target))));
    }

    @Test
    void recordsFramesActorsEventsPacketsWorldTimesAndProfiles() throws Exception {
        Player alex = join("Alex", true);
        Player bob = join("Bob", false);
        run("spawn zombie 4 64 4", "give Bob oak_planks 3");
        ticks(10);
        // The target moves, swings, attacks, breaks, places, uses, shoots and changes world, so
        // each kind of event is recorded.
        run("move Bob 2 64 1", "swing Bob", "attack Bob Alex", "break Bob 2 63 2", "place Bob 2 64 3", "use Bob",
                "shoot Bob", "world Bob world_nether");

        ReplayData replay = captured("Bob");

        List<Long> ticks = replay.frames().stream().map(PlayerFrame::tick).toList();
        assertTrue(replay.frames().stream().allMatch(frame -> frame.playerId().equals(bob.getUniqueId())));
        // Frames with no gaps mean the count equals the last tick minus the first plus one.
        assertEquals(ticks.get(ticks.size() - 1) - ticks.get(0) + 1, ticks.size(), "a frame every tick");
        assertEquals(replay.metadata().durationTicks(), ticks.size());
        Map<String, List<Long>> actorTicks = replay.actors().stream().collect(Collectors.groupingBy(ActorFrame::name,
                Collectors.mapping(ActorFrame::tick, Collectors.toList())));
        long beforeWorldChange = replay.events().stream().filter(event -> event.type() == ReplayEventType.WORLD_CHANGE)
                .findFirst().orElseThrow().tick();
        // The count of the other player's actor frames equals the world change tick: one frame
        // each tick before the target left.
        assertEquals(beforeWorldChange, actorTicks.get("Alex").size(), "Alex beside Bob every tick until Bob left");
        // The zombie is recorded only on every fourth tick.
        assertTrue(actorTicks.get("Zombie").stream().allMatch(tick -> tick % 4 == 0));
        assertEquals(Set.of(ReplayEventType.SWING, ReplayEventType.ATTACK, ReplayEventType.BLOCK_CHANGE,
                        ReplayEventType.INTERACT, ReplayEventType.PROJECTILE, ReplayEventType.WORLD_CHANGE),
                replay.events().stream().map(ReplayEvent::type).collect(Collectors.toSet()));
        PacketEvidence swing = replay.packets().stream().filter(packet -> packet.packetName().equals("ANIMATION"))
                .findFirst().orElseThrow();
        assertEquals(PacketDirection.SERVERBOUND, swing.direction());
        // The swing packet keeps only its id and protocol fields.
        assertEquals(Set.of("packet_id", "protocol"), swing.fields().keySet());
        assertTrue(replay.worldTimes().stream().allMatch(time -> time.tick() % 20 == 0));
        // World time is stored every 20 ticks. For example, a last tick of 35 gives entries at 0
        // and 20, so 35 / 20 + 1 = 2.
        assertEquals(ticks.get(ticks.size() - 1) / 20 + 1, replay.worldTimes().stream().map(WorldTimeFrame::tick).distinct().count());
        assertEquals(Set.of("Alex", "Bob", "Zombie"), replay.profiles().values().stream()
                .map(profile -> profile.accountName()).collect(Collectors.toSet()));
        assertTrue(replay.profiles().containsKey(alex.getUniqueId()));
    }

    @Test
    void keepsOnlyTheNewestBufferSecondsOfFramesAndActors() throws Exception {
        join("Bob", false);
        for (int i = 1; i <= 9; i++) join("Near" + i, false);
        // 3,900 ticks against a 180-second buffer of 3,600 ticks means the oldest 300 are dropped.
        ticks(180 * 20 + 300);

        ReplayData replay = captured("Bob");
        List<PlayerFrame> frames = replay.frames();

        assertEquals(300, frames.get(0).tick(), "the 300 oldest frames are gone");
        // The bound allows ten seconds beyond the buffer, plus one frame.
        assertTrue(frames.size() <= (180 + 10) * 20 + 1);
        assertTrue(replay.actors().get(0).tick() <= 300, "nine players beside Bob each tick still cover the buffer");
    }

    @Test
    void evidenceDropsChatFieldsUnlessKeptAndCountsPacketsPastTheLimit() {
        UUID player = UUID.randomUUID();
        // A limit of 1 with chat content dropped: of two packets, one is kept and one is counted
        // as dropped.
        TickEvidenceCollector redacting = new TickEvidenceCollector(1, false);
        redacting.recordPacket(player, PacketDirection.SERVERBOUND, "CHAT_MESSAGE", Map.of("Message", "hi", "length", "2"));
        redacting.recordEvent(3, ReplayEventType.SWING, Map.of());
        redacting.recordPacket(player, PacketDirection.CLIENTBOUND, "SYSTEM_CHAT", Map.of());
        TickEvidenceSnapshot first = redacting.freeze(5);
        TickEvidenceCollector keeping = new TickEvidenceCollector(8, true);
        keeping.recordPacket(player, PacketDirection.SERVERBOUND, "CHAT_MESSAGE", Map.of("message", "hi"));

        // The Message field is removed, while length survives.
        assertEquals(Map.of("length", "2"), first.packets().get(0).fields());
        // The event's order comes out as 1.
        assertEquals(List.of(1), first.events().stream().map(ReplayEvent::order).toList());
        assertEquals(2, first.observedPackets());
        assertEquals(1, first.droppedPackets());
        assertEquals(Map.of("message", "hi"), keeping.freeze(6).packets().get(0).fields());
        // Freezing a tick hands its evidence over, so freezing again yields no packets.
        assertTrue(redacting.freeze(6).packets().isEmpty(), "a tick's evidence is handed on once");
    }
}
