/*
 * Keeps a map from namespace to a per-player getter and expands %namespace% tokens in text with
 * it. register stores or replaces a getter and unregister removes it. resolve looks up each token
 * at the moment it runs, so a change affects the next call. The map is concurrent, so addons may
 * register while text is being resolved on another thread.
 */
package org.veldenex.coretuff.internal.placeholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.veldenex.coretuff.api.placeholder.PlaceholderRegistrar;

/**
 * Placeholders registered by addons. resolve replaces each %namespace% token with the text of the
 * getter registered under that namespace; tokens of unknown namespaces stay as they are.
 */
public class PlaceholderRegistrarImpl implements PlaceholderRegistrar {

    /**
     * The name between the percent signs must have at least one character and no percent or
     * whitespace, so "%%" and "% x %" never match.
     */
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private final Map<String, Function<Player, String>> getters = new ConcurrentHashMap<>();

    @Override
    public void register(String namespace, Function<Player, String> getter) {
        getters.put(namespace, getter);
    }

    @Override
    public void register(String namespace, Function<Player, String> getter, String description) {
        // The description is dropped; only the getter is kept.
        register(namespace, getter);
    }

    @Override
    public void unregister(String namespace) {
        getters.remove(namespace);
    }

    @Override
    public boolean isRegistered(String namespace) {
        return getters.containsKey(namespace);
    }

    @Override
    public String resolve(String template, Player player) {
        if (template == null) return null;
        return TOKEN.matcher(template).replaceAll(match -> {
            Function<Player, String> getter = getters.get(match.group(1));
            // quoteReplacement keeps any $ or \ in the text literal. String.valueOf turns a null
            // result into "null". A token with no getter is put back exactly as matched.
            return Matcher.quoteReplacement(getter == null ? match.group() : String.valueOf(getter.apply(player)));
        });
    }
}
