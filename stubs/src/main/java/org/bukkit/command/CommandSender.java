// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
