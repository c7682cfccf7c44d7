package org.veldenex.coretuff.api.placeholder;

import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * API for registering placeholder expansions.
 *
 * <p>Addons register placeholders here to make them available throughout
 * the CoreTuff placeholder resolution system.</p>
 */
public interface PlaceholderRegistrar {

    /**
     * Registers a per-player text getter under a namespace; the same namespace is the key for
     * unregister and isRegistered.
     */
    void register(String namespace, Function<Player, String> getter);

    void register(String namespace, Function<Player, String> getter, String description);

    void unregister(String namespace);

    boolean isRegistered(String namespace);

    String resolve(String template, Player player);
}
