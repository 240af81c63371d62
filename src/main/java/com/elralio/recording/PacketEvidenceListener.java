/*
 * Forwards every packet that PacketEvents reports, in both directions, to
 * RecorderManager.recordPacket. Each record carries the player's UUID, the packet type name, and a
 * field map holding the numeric packet id and the client version string. start() registers the
 * listener and keeps the handle; close() unregisters that handle and clears it, so calling close
 * before start or twice does nothing.
 */
package com.elralio.recording;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerCommon;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;

import java.util.Map;
import java.util.UUID;

public final class PacketEvidenceListener extends PacketListenerAbstract
    implements AutoCloseable {

  private final RecorderManager recorder;
  private PacketListenerCommon registration;

  public PacketEvidenceListener(RecorderManager recorder) {
    // Listens at MONITOR priority; the handlers only read the event and never change or cancel it.
    super(PacketListenerPriority.MONITOR);
    this.recorder = recorder;
  }

  public void start() {
    registration = PacketEvents.getAPI().getEventManager().registerListener(this);
  }

  @Override
  public void onPacketReceive(PacketReceiveEvent event) {
    record(
        event.getUser().getUUID(),
        PacketDirection.SERVERBOUND,
        event.getPacketType().getName(),
        event.getPacketId(),
        event.getUser().getClientVersion().toString());
  }

  @Override
  public void onPacketSend(PacketSendEvent event) {
    record(
        event.getUser().getUUID(),
        PacketDirection.CLIENTBOUND,
        event.getPacketType().getName(),
        event.getPacketId(),
        event.getUser().getClientVersion().toString());
  }

  /**
   * Packets whose user has no UUID are skipped and not recorded.
   */
  private void record(UUID playerId, PacketDirection direction, String name, int id, String protocol) {
    if (playerId == null) {
      return;
    }
    recorder.recordPacket(
        playerId,
        direction,
        name,
        Map.of("packet_id", Integer.toString(id), "protocol", protocol));
  }

  @Override
  public void close() {
    if (registration != null) {
      PacketEvents.getAPI().getEventManager().unregisterListener(registration);
    }
    registration = null;
  }
}
