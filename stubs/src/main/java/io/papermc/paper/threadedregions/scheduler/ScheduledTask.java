// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
