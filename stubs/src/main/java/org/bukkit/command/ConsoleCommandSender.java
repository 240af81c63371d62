// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

/** The server console: it holds every permission node and prints what it is sent. */
public final class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.echo(text);
    }

    /** Stand-in: every message the console was sent, as plain text. */
    public List<String> messages() {
        return messages;
    }
}
