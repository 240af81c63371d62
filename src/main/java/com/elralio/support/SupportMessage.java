/*
 * Holds the link and builds the clickable chat line that the join listener sends: aqua text that
 * opens DISCORD_URL when clicked and shows a short tooltip on hover.
 */
package com.elralio.support;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

public final class SupportMessage {
    public static final String DISCORD_URL = "https://support.example/discord";

    /**
     * The private constructor keeps the class from being instantiated, so only its static members
     * are used.
     */
    private SupportMessage() {
    }

    public static Component component() {
        return Component.text("[Elralio] Need support or a Pro upgrade? Click to join the Discord.", NamedTextColor.AQUA)
            .clickEvent(ClickEvent.openUrl(DISCORD_URL))
            .hoverEvent(HoverEvent.showText(Component.text("Open Elralio support Discord")));
    }
}
