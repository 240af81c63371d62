/*
 * Whether a recorded packet was sent to the server or client.
 */
package com.elralio.recording;

public enum PacketDirection {
  SERVERBOUND,
  CLIENTBOUND
}
