// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.Yaml;

/** Read from a plugin's paper-plugin.yml: name, version, main and api-version. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final String apiVersion;

    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> yaml = new Yaml().load(reader);
        this.name = text(yaml.get("name"));
        this.version = text(yaml.get("version"));
        this.main = text(yaml.get("main"));
        this.apiVersion = text(yaml.get("api-version"));
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getAPIVersion() {
        return apiVersion;
    }
}
