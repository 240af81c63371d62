/*
 * Writes and reads a whole ReplayData as one binary stream. write puts out a header and the
 * metadata, then six counted sections in a fixed order, and read takes the same fields back in the
 * same order, so a change to one side must be made on the other too. Each record type has a write
 * and read pair built from shared helpers for vectors, rotations, UUIDs, string maps, lists and
 * nullable values, which are passed around through the Writer and Reader interfaces. read turns
 * truncation, bad strings, negative counts, unknown enum names and values the records reject into
 * ReplayFormatException, and it refuses trailing bytes.
 */
package com.elralio.storage;

import com.elralio.recording.ActorFrame;
import com.elralio.recording.ActorMetadata;
import com.elralio.recording.EquipmentSnapshot;
import com.elralio.recording.PacketDirection;
import com.elralio.recording.PacketEvidence;
import com.elralio.recording.PlayerFrame;
import com.elralio.recording.ReplayEvent;
import com.elralio.recording.ReplayEventType;
import com.elralio.recording.ReplayProfile;
import com.elralio.recording.Rotation;
import com.elralio.recording.SkinProperty;
import com.elralio.recording.Vec3;
import com.elralio.recording.WorldTimeFrame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The .cvr replay file: a magic number and a format version, then every field of every record in
 * ReplayData, written with a DataOutputStream. Lists and maps are a count followed by their
 * entries; a nullable value is a presence flag followed by the value.
 */
public final class ReplayCodec {

    /**
     * Checked first on read: a file that starts with anything else is rejected before any field is
     * parsed.
     */
    private static final int MAGIC = 0x43565246;
    /**
     * read accepts only this exact value. Changing the layout without changing it would make files
     * already written misparse, and changing it makes read reject all files written with the old
     * value.
     */
    private static final int VERSION = 1;

    private ReplayCodec() {
    }

    /**
     * Files.newOutputStream with no options creates or truncates the file. The try-with-resources
     * close flushes the buffer. An IOException partway through leaves a partial file, which read
     * would later report as cut short.
     */
    public static void write(Path file, ReplayData data) throws IOException {

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {

            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            writeMetadata(out, data.metadata());
            writeList(out, data.frames(), ReplayCodec::writeFrame);
            writeList(out, data.actors(), ReplayCodec::writeActor);
            writeList(out, data.events(), ReplayCodec::writeEvent);
            writeList(out, data.packets(), ReplayCodec::writePacket);
            // Profiles go out as a count, then UUID and profile pairs in the map's iteration
            // order. Copying the entry set into a list lets the generic writeList handle them.
            writeList(out, List.copyOf(data.profiles().entrySet()), (stream, entry) -> {
                writeUuid(stream, entry.getKey());
                writeProfile(stream, entry.getValue());
            });
            writeList(out, data.worldTimes(), ReplayCodec::writeWorldTime);

        }

    }

    /**
     * ReplayFormatException comes out for anything the format rejects. Other IOExceptions, such as
     * a missing file, pass through unchanged because only EOF and UTF errors are caught.
     */
    public static ReplayData read(Path file) throws IOException {

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {

            if (in.readInt() != MAGIC) throw new ReplayFormatException("Not an Elralio replay file: " + file);

            int version = in.readInt();
            if (version != VERSION) throw new ReplayFormatException("Unknown replay format version " + version);

            ReplayMetadata metadata = readMetadata(in);
            List<PlayerFrame> frames = readList(in, ReplayCodec::readFrame);
            List<ActorFrame> actors = readList(in, ReplayCodec::readActor);
            List<ReplayEvent> events = readList(in, ReplayCodec::readEvent);
            List<PacketEvidence> packets = readList(in, ReplayCodec::readPacket);
            Map<UUID, ReplayProfile> profiles = new LinkedHashMap<>();
            // Profiles are read inline because a map has no Reader. A UUID that repeats keeps the
            // last profile read.
            for (int count = readCount(in), index = 0; index < count; index++) profiles.put(readUuid(in), readProfile(in));
            List<WorldTimeFrame> worldTimes = readList(in, ReplayCodec::readWorldTime);

            // One more read must hit end of stream. Any leftover byte means the layout did not
            // match, and the file is rejected rather than the extra data ignored.
            if (in.read() != -1) throw new ReplayFormatException("Unexpected data after the replay in " + file);

            // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
            // order of profiles in the file is not kept.
            return new ReplayData(metadata, frames, actors, events, packets, Map.copyOf(profiles), worldTimes);

        } catch (EOFException | UTFDataFormatException exception) {

            // DataInputStream throws EOFException when a fixed-size read runs past the end, and
            // UTFDataFormatException for a malformed string. Both are wrapped with the file path.
            throw new ReplayFormatException("Replay file is cut short or damaged: " + file, exception);

        } catch (RuntimeException exception) {

            // The records' constructors reject values that no saved replay can hold.
            throw new ReplayFormatException("Replay file holds invalid values: " + file, exception);

        }

    }

    /**
     * Optional reporter fields carry presence flags. createdAt is split into epoch seconds and
     * nanos so the instant comes back exactly. The trigger is stored by constant name, so renaming
     * a ReplayTrigger constant makes files that hold the old name fail valueOf on read.
     */
    private static void writeMetadata(DataOutputStream out, ReplayMetadata metadata) throws IOException {
        out.writeLong(metadata.id());
        writeUuid(out, metadata.targetId());
        // writeUTF throws UTFDataFormatException for a string whose encoded form exceeds 65535
        // bytes, which aborts the whole write.
        out.writeUTF(metadata.targetName());
        writeNullable(out, metadata.reporterId(), ReplayCodec::writeUuid);
        writeNullable(out, metadata.reporterName(), DataOutputStream::writeUTF);
        out.writeUTF(metadata.reason());
        out.writeLong(metadata.createdAt().getEpochSecond());
        out.writeInt(metadata.createdAt().getNano());
        out.writeInt(metadata.durationTicks());
        out.writeUTF(metadata.fileName());
        out.writeUTF(metadata.trigger().name());
        out.writeUTF(metadata.minecraftVersion());
        out.writeUTF(metadata.platform());
    }

    /**
     * Java evaluates constructor arguments left to right, which is what lets these inline reads
     * match the order writeMetadata wrote the fields.
     */
    private static ReplayMetadata readMetadata(DataInputStream in) throws IOException {
        return new ReplayMetadata(
                in.readLong(),
                readUuid(in),
                in.readUTF(),
                readNullable(in, ReplayCodec::readUuid),
                readNullable(in, DataInput::readUTF),
                in.readUTF(),
                Instant.ofEpochSecond(in.readLong(), in.readInt()),
                in.readInt(),
                in.readUTF(),
                ReplayTrigger.valueOf(in.readUTF()),
                in.readUTF(),
                in.readUTF());
    }

    /**
     * Equipment is stored as its slot map and rebuilt into an EquipmentSnapshot by readFrame, so
     * only what slots() returns comes back.
     */
    private static void writeFrame(DataOutputStream out, PlayerFrame frame) throws IOException {
        out.writeLong(frame.tick());
        writeUuid(out, frame.playerId());
        out.writeUTF(frame.worldKey());
        writeVec(out, frame.position());
        writeRotation(out, frame.rotation());
        writeVec(out, frame.velocity());
        out.writeUTF(frame.pose());
        out.writeBoolean(frame.onGround());
        writeMap(out, frame.equipment().slots());
        out.writeInt(frame.selectedSlot());
        out.writeDouble(frame.health());
        out.writeInt(frame.foodLevel());
        out.writeInt(frame.ping());
        out.writeDouble(frame.tps());
        out.writeInt(frame.fireTicks());
    }

    private static PlayerFrame readFrame(DataInputStream in) throws IOException {
        return new PlayerFrame(
                in.readLong(),
                readUuid(in),
                in.readUTF(),
                readVec(in),
                readRotation(in),
                readVec(in),
                in.readUTF(),
                in.readBoolean(),
                new EquipmentSnapshot(readMap(in)),
                in.readInt(),
                in.readDouble(),
                in.readInt(),
                in.readInt(),
                in.readDouble(),
                in.readInt());
    }

    /**
     * profileId may be null, so it carries a presence flag. The actor's metadata is reduced to its
     * values map and rewrapped in ActorMetadata on read.
     */
    private static void writeActor(DataOutputStream out, ActorFrame actor) throws IOException {
        out.writeLong(actor.tick());
        out.writeInt(actor.actorId());
        writeNullable(out, actor.profileId(), ReplayCodec::writeUuid);
        out.writeUTF(actor.name());
        out.writeUTF(actor.kind());
        out.writeUTF(actor.worldKey());
        writeVec(out, actor.position());
        writeRotation(out, actor.rotation());
        writeMap(out, actor.equipment().slots());
        out.writeBoolean(actor.visible());
        writeMap(out, actor.metadata().values());
    }

    private static ActorFrame readActor(DataInputStream in) throws IOException {
        return new ActorFrame(
                in.readLong(),
                in.readInt(),
                readNullable(in, ReplayCodec::readUuid),
                in.readUTF(),
                in.readUTF(),
                in.readUTF(),
                readVec(in),
                readRotation(in),
                new EquipmentSnapshot(readMap(in)),
                in.readBoolean(),
                new ActorMetadata(readMap(in)));
    }

    /**
     * The type is stored by constant name, so readEvent's valueOf fails on a name the enum no
     * longer has, and that failure becomes ReplayFormatException.
     */
    private static void writeEvent(DataOutputStream out, ReplayEvent event) throws IOException {
        out.writeLong(event.tick());
        out.writeInt(event.order());
        out.writeInt(event.actorId());
        out.writeUTF(event.type().name());
        writeMap(out, event.details());
    }

    private static ReplayEvent readEvent(DataInputStream in) throws IOException {
        return new ReplayEvent(in.readLong(), in.readInt(), in.readInt(), ReplayEventType.valueOf(in.readUTF()), readMap(in));
    }

    /**
     * Direction is written by name like the other enums. The observed and dropped counts are plain
     * ints with no range check on either side.
     */
    private static void writePacket(DataOutputStream out, PacketEvidence packet) throws IOException {
        out.writeLong(packet.tick());
        out.writeInt(packet.order());
        writeUuid(out, packet.playerId());
        out.writeUTF(packet.direction().name());
        out.writeUTF(packet.packetName());
        writeMap(out, packet.fields());
        out.writeInt(packet.observedCount());
        out.writeInt(packet.droppedCount());
    }

    private static PacketEvidence readPacket(DataInputStream in) throws IOException {
        return new PacketEvidence(
                in.readLong(),
                in.readInt(),
                readUuid(in),
                PacketDirection.valueOf(in.readUTF()),
                in.readUTF(),
                readMap(in),
                in.readInt(),
                in.readInt());
    }

    /**
     * The skin Optional is flattened to null for writeNullable, with value and signature after the
     * flag. readProfile wraps the result back with Optional.ofNullable.
     */
    private static void writeProfile(DataOutputStream out, ReplayProfile profile) throws IOException {
        writeUuid(out, profile.id());
        out.writeUTF(profile.kind());
        out.writeUTF(profile.accountName());
        out.writeUTF(profile.displayName());
        out.writeUTF(profile.entityType());
        writeNullable(out, profile.skin().orElse(null), (stream, skin) -> {
            stream.writeUTF(skin.value());
            stream.writeUTF(skin.signature());
        });
        writeMap(out, profile.staticMetadata());
    }

    private static ReplayProfile readProfile(DataInputStream in) throws IOException {
        return new ReplayProfile(
                readUuid(in),
                in.readUTF(),
                in.readUTF(),
                in.readUTF(),
                in.readUTF(),
                Optional.ofNullable(readNullable(in, stream -> new SkinProperty(stream.readUTF(), stream.readUTF()))),
                readMap(in));
    }

    private static void writeWorldTime(DataOutputStream out, WorldTimeFrame time) throws IOException {
        out.writeLong(time.tick());
        out.writeUTF(time.worldKey());
        out.writeLong(time.time());
        out.writeBoolean(time.relative());
    }

    private static WorldTimeFrame readWorldTime(DataInputStream in) throws IOException {
        return new WorldTimeFrame(in.readLong(), in.readUTF(), in.readLong(), in.readBoolean());
    }

    /**
     * Doubles and, in writeRotation, floats are written as raw IEEE bits, so positions and angles
     * come back exactly.
     */
    private static void writeVec(DataOutputStream out, Vec3 vector) throws IOException {
        out.writeDouble(vector.x());
        out.writeDouble(vector.y());
        out.writeDouble(vector.z());
    }

    private static Vec3 readVec(DataInputStream in) throws IOException {
        return new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
    }

    private static void writeRotation(DataOutputStream out, Rotation rotation) throws IOException {
        out.writeFloat(rotation.yaw());
        out.writeFloat(rotation.pitch());
        out.writeFloat(rotation.headYaw());
    }

    private static Rotation readRotation(DataInputStream in) throws IOException {
        return new Rotation(in.readFloat(), in.readFloat(), in.readFloat());
    }

    /**
     * A UUID is its two 64-bit halves, most significant first, 16 bytes in all. readUuid rebuilds
     * it in the same order.
     */
    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void writeMap(DataOutputStream out, Map<String, String> values) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
    }

    /**
     * Entries go into a LinkedHashMap so they keep file order. A key that repeats keeps its last
     * value. The returned map is mutable.
     */
    private static Map<String, String> readMap(DataInputStream in) throws IOException {
        int size = readCount(in);
        Map<String, String> values = new LinkedHashMap<>();
        for (int index = 0; index < size; index++) values.put(in.readUTF(), in.readUTF());
        return values;
    }

    private static <T> void writeList(DataOutputStream out, List<T> values, Writer<T> writer) throws IOException {
        out.writeInt(values.size());
        for (T value : values) writer.write(out, value);
    }

    /**
     * The count comes from readCount, so a negative one fails. A count larger than the data loops
     * until a read runs out, which surfaces as EOFException. List.copyOf makes the result
     * unmodifiable.
     */
    private static <T> List<T> readList(DataInputStream in, Reader<T> reader) throws IOException {
        int size = readCount(in);
        List<T> values = new ArrayList<>();
        for (int index = 0; index < size; index++) values.add(reader.read(in));
        return List.copyOf(values);
    }

    /**
     * One boolean flag, then the value only when it is present. readNullable returns null when the
     * flag is false.
     */
    private static <T> void writeNullable(DataOutputStream out, T value, Writer<T> writer) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) writer.write(out, value);
    }

    private static <T> T readNullable(DataInputStream in, Reader<T> reader) throws IOException {
        return in.readBoolean() ? reader.read(in) : null;
    }

    /**
     * Shared by lists, maps and profiles, so a negative count fails the same way in each.
     */
    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) throw new ReplayFormatException("Negative entry count in replay file");
        return count;
    }

    /**
     * Lets a lambda or method reference throw IOException, which java.util.function interfaces do
     * not allow, so DataOutputStream::writeUTF and the write methods fit writeList and
     * writeNullable.
     */
    @FunctionalInterface
    private interface Writer<T> {
        void write(DataOutputStream out, T value) throws IOException;
    }

    /**
     * The read-side counterpart that fits readList and readNullable, including DataInput::readUTF.
     */
    @FunctionalInterface
    private interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

}
