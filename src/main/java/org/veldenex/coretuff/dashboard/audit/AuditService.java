/*
 * Keeps an in-memory, bounded history of setting changes, each stored as an immutable AuditEntry
 * stamped with the current time. log appends under the list's own monitor and drops the oldest
 * entry once 1000 are held, so the list stays ordered from oldest to newest. The read methods lock
 * the same monitor and return unmodifiable copies or filtered snapshots, so callers can iterate
 * them freely while later log calls continue.
 */
package org.veldenex.coretuff.dashboard.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class AuditService {
    /**
     * The wrapper locks single calls only, so the check-then-remove and streaming steps below
     * still lock on this list explicitly to stay atomic.
     */
    private final List<AuditEntry> entries = Collections.synchronizedList(new ArrayList<>());
    private static final int MAX_ENTRIES = 1000;

    public record AuditEntry(
        long timestamp,
        String actor,
        String module,
        String setting,
        Object oldValue,
        Object newValue,
        String ipAddress,
        String reason
    ) {}

    public void log(String actor, String module, String setting,
                    Object oldValue, Object newValue, String ipAddress, String reason) {
        AuditEntry entry = new AuditEntry(
            System.currentTimeMillis(), actor, module, setting,
            oldValue, newValue, ipAddress, reason
        );
        synchronized (entries) {
            // At 1000 entries the oldest, at index 0, is dropped before appending: the 1001st call
            // removes the first entry, so the size never exceeds 1000.
            if (entries.size() >= MAX_ENTRIES) {
                entries.removeFirst();
            }
            entries.add(entry);
        }
    }

    public List<AuditEntry> getEntries() {
        synchronized (entries) {
            return List.copyOf(entries);
        }
    }

    public List<AuditEntry> getEntries(String moduleFilter) {
        synchronized (entries) {
            return entries.stream()
                .filter(e -> e.module().equals(moduleFilter))
                .collect(Collectors.toUnmodifiableList());
        }
    }

    public List<AuditEntry> searchEntries(String query) {
        // A null or blank query returns the whole history rather than nothing.
        if (query == null || query.isBlank()) return getEntries();
        String q = query.toLowerCase();
        synchronized (entries) {
            return entries.stream()
                .filter(e -> e.actor().toLowerCase().contains(q)
                    || e.module().toLowerCase().contains(q)
                    || e.setting().toLowerCase().contains(q)
                    || e.reason().toLowerCase().contains(q)
                    || String.valueOf(e.oldValue()).toLowerCase().contains(q)
                    || String.valueOf(e.newValue()).toLowerCase().contains(q))
                .collect(Collectors.toUnmodifiableList());
        }
    }

    public List<AuditEntry> getRecent(int count) {
        synchronized (entries) {
            // Takes the newest entries from the end: with 1000 entries and count 20, from is 980;
            // a count above the size starts at 0 and returns everything.
            int from = Math.max(0, entries.size() - count);
            return List.copyOf(entries.subList(from, entries.size()));
        }
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
