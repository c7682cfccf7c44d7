// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();
}
