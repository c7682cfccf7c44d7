/*
 * Fills the "Loaded Addons" section of a diagnostic dump by asking the plugin's addon manager for
 * the loaded addon names and adding one indented line per name to the caller's list. Any exception
 * is caught and becomes a single "Unavailable" line, so collect itself does not throw on these
 * failures.
 */
package org.veldenex.coretuff.Utility.Diagnostic.collectors;

import java.util.List;

import org.veldenex.coretuff.Addons.runtime.AddonManager;
import org.veldenex.coretuff.CoreTuff;
import org.veldenex.coretuff.Utility.Diagnostic.DiagnosticCollector;
import org.veldenex.coretuff.Utility.Diagnostic.DiagnosticDumpService;

/**
 * Lists loaded addons.
 */
public class AddonCollector implements DiagnosticCollector {
    private final CoreTuff plugin;

    public AddonCollector(CoreTuff plugin) {
        this.plugin = plugin;
    }

    @Override
    public String sectionName() {
        return "Loaded Addons";
    }

    @Override
    public void collect(DiagnosticDumpService service, List<String> lines) {
        try {
            AddonManager addonManager = plugin.getAddonManager();
            // A null manager and an empty name list produce different messages, so the dump tells
            // "no loader" apart from "nothing loaded".
            if (addonManager == null) {
                lines.add("  No addon loader available.");
                return;
            }

            List<String> addons = addonManager.getLoadedAddonNames();
            if (addons.isEmpty()) {
                lines.add("  No addons loaded.");
            } else {
                for (String name : addons) {
                    lines.add("  " + name);
                }
            }
        } catch (Exception e) {
            lines.add("  Unavailable");
        }
    }
}
