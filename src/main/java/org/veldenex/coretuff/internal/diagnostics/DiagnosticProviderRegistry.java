package org.veldenex.coretuff.internal.diagnostics;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.veldenex.coretuff.api.diagnostics.DiagnosticProvider;

/**
 * Diagnostic providers registered by addons, in registration order. The dump may read them off
 * the main thread while addons register on it.
 */
public class DiagnosticProviderRegistry {

    private final List<DiagnosticProvider> providers = new CopyOnWriteArrayList<>();

    public void register(DiagnosticProvider provider) {
        providers.add(provider);
    }

    public List<DiagnosticProvider> getAll() {
        return Collections.unmodifiableList(providers);
    }
}
