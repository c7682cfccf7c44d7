/*
 * Orders addon manifests so each addon comes after the addons it depends on, using a depth-first
 * search that also flags cycles. A separate pass then reports dependencies that name no supplied
 * manifest. An error of either kind makes the whole result a failure, and the partial order is
 * discarded.
 */
package org.veldenex.coretuff.internal.platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.veldenex.coretuff.api.addon.AddonManifest;
import org.veldenex.coretuff.api.platform.DependencyResolver;

/**
 * Resolves addon load order via topological sort over declared dependencies.
 */
public class DependencyResolverImpl implements DependencyResolver {

    @Override
    public ResolutionResult resolve(List<AddonManifest> manifests) {
        List<String> errors = new ArrayList<>();
        // Build index: id → manifest
        Map<String, AddonManifest> byId = new LinkedHashMap<>();

        for (AddonManifest m : manifests) {
            // A later manifest with the same id replaces the earlier one in this index.
            byId.put(m.id(), m);
        }

        // Topological sort via depth-first search
        List<AddonManifest> sorted = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        // Holds the ids on the current recursion path; meeting one of them again means a cycle.
        Set<String> inProgress = new HashSet<>();

        for (AddonManifest m : manifests) {
            if (!visited.contains(m.id())) {
                try {
                    topoSort(m.id(), byId, visited, inProgress, sorted, errors);
                } catch (CycleDetectedException e) {
                    // The exception unwinds the whole path, so the in-progress ids are cleared but
                    // never marked visited. With A needing B and B needing A, starting at A
                    // reports A; the loop then reaches B, which is still unvisited, and reports B
                    // as well.
                    errors.add("Circular dependency detected: " + e.getMessage());
                    inProgress.clear();
                }
            }
        }

        // Check for missing dependencies
        for (AddonManifest m : manifests) {
            for (String dep : m.dependencies()) {
                if (!byId.containsKey(dep)) {
                    errors.add("Missing dependency '" + dep + "' required by addon '" + m.id() + "'");
                }
            }
        }

        if (!errors.isEmpty()) {
            return ResolutionResult.failed(errors);
        }
        return ResolutionResult.ok(sorted);
    }

    private void topoSort(String id, Map<String, AddonManifest> byId,
                          Set<String> visited, Set<String> inProgress,
                          List<AddonManifest> sorted, List<String> errors) {
        if (inProgress.contains(id)) {
            throw new CycleDetectedException(id);
        }
        if (visited.contains(id)) return;
        AddonManifest manifest = byId.get(id);
        if (manifest == null) return; // missing deps reported separately

        inProgress.add(id);
        // Dependencies reach sorted first: with A needing B and manifests [A, B], sorted ends as
        // [B, A].
        for (String dep : manifest.dependencies()) {
            topoSort(dep, byId, visited, inProgress, sorted, errors);
        }
        inProgress.remove(id);
        visited.add(id);
        // Appended only after all its dependencies, which gives the post-order used as load order.
        sorted.add(manifest);
    }

    private static class CycleDetectedException extends RuntimeException {
        CycleDetectedException(String id) { super(id); }
    }
}
