package com.elralio.replay.paper;

import com.elralio.replay.ViewerState;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * What PaperViewerGateway changes on a viewer, captured before the replay so that applyRestore can
 * put it back, along with who could see whom.
 */
public record PaperViewerState(
        Location location,
        ItemStack[] contents,
        ItemStack[] armor,
        ItemStack[] extra,
        int heldSlot,
        GameMode gameMode,
        boolean allowFlight,
        boolean flying,
        double health,
        int food,
        float saturation,
        List<PotionEffect> effects,
        Set<UUID> viewersWhoCouldSee,
        Set<UUID> playersViewerCouldSee) implements ViewerState {
}
