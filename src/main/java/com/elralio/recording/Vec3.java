/*
 * Holds three doubles; RecorderManager uses it for both positions and velocities.
 */
package com.elralio.recording;

public record Vec3(double x, double y, double z) {}
