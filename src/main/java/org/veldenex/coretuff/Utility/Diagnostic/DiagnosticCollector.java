package org.veldenex.coretuff.Utility.Diagnostic;

import java.util.List;

/**
 * Interface for pluggable diagnostic sections collected during a dump.
 */
public interface DiagnosticCollector {
    /**
     * Shown as the "--- name ---" heading of this section.
     */
    String sectionName();
    /**
     * Appends lines; a thrown exception adds an error marker instead.
     */
    void collect(DiagnosticDumpService dumpService, List<String> lines);
}
