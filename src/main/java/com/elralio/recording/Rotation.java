/*
 * Holds yaw, pitch and head yaw; RecorderManager passes body yaw as head yaw.
 */
package com.elralio.recording;

public record Rotation(float yaw, float pitch, float headYaw) {}
