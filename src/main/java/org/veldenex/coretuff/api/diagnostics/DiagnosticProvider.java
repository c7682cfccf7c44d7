package org.veldenex.coretuff.api.diagnostics;

/**
 * Diagnostic sections reachable from the API.
 */
public interface DiagnosticProvider {

    /**
     * Used as the heading for the text that diagnose produces.
     */
    String sectionName();

    /**
     * Produces the section's text.
     */
    String diagnose();
}
