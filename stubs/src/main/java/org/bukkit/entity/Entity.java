// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    EntityScheduler getScheduler();
}
