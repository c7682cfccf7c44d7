/*
 * Summarises the configuration database for a diagnostic dump. It reads every module's settings
 * map from the configuration service and writes the module count and the summed entry count. It
 * then writes one line per module, with the name padded to 16 columns and followed by its setting
 * count. There is no try/catch here, so exceptions from the service reach the caller.
 */
package org.veldenex.coretuff.Utility.Diagnostic.collectors;

import java.util.List;
import java.util.Map;

import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.Utility.Diagnostic.DiagnosticCollector;
import org.veldenex.coretuff.Utility.Diagnostic.DiagnosticDumpService;
import org.veldenex.coretuff.database.config.ConfigurationService;

/**
 * Shows the number of stored settings for each configuration module.
 */
public class ConfigVersionCollector implements DiagnosticCollector {
    private final CoreTuff plugin;

    public ConfigVersionCollector(CoreTuff plugin) {
        this.plugin = plugin;
    }

    @Override
    public String sectionName() {
        return "Configuration Database";
    }

    @Override
    public void collect(DiagnosticDumpService service, List<String> lines) {
        ConfigurationService cfgService = plugin.getConfigurationService();
        if (cfgService == null) {
            lines.add("  Status: Not initialized");
            return;
        }

        Map<String, Map<String, String>> all = cfgService.getAll();
        int totalEntries = 0;
        // The totals are printed before the per-module lines, so the sum needs its own pass first;
        // for example, modules with 3 and 5 settings give "Modules: 2" and "Total entries: 8".
        for (Map.Entry<String, Map<String, String>> moduleEntry : all.entrySet()) {
            totalEntries += moduleEntry.getValue().size();
        }
        lines.add("  Modules: " + all.size());
        lines.add("  Total entries: " + totalEntries);

        for (Map.Entry<String, Map<String, String>> moduleEntry : all.entrySet()) {
            lines.add("    " + pad(moduleEntry.getKey(), 16) + ": " + moduleEntry.getValue().size() + " settings");
        }
    }

    /**
     * Right-pads with spaces up to len; a name of len characters or more is returned unchanged,
     * not truncated, so its colon lands further right.
     */
    private String pad(String s, int len) {
        if (s.length() >= len) return s;
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) sb.append(" ");
        return sb.toString();
    }
}
