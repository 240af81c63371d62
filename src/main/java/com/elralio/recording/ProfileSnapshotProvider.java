/*
 * Turns a player or another living entity into a ReplayProfile for recording.
 */
package com.elralio.recording;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public interface ProfileSnapshotProvider {

  ReplayProfile player(Player player);

  ReplayProfile living(LivingEntity entity);
}
