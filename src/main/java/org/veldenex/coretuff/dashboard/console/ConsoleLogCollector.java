/*
 * Captures log records from the JVM's root java.util.logging logger into a fixed-size ring buffer
 * and serves them as formatted text lines. The constructor installs an anonymous Handler whose
 * publish feeds add, so each record reaching the root logger is kept until newer ones overwrite
 * it; uninstall detaches the handler. Writes and reads share one lock object, and reads walk the
 * buffer from oldest to newest through getIndex.
 */
package org.veldenex.coretuff.dashboard.console;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.veldenex.coretuff.CoreTuff;

public final class ConsoleLogCollector {
    /**
     * capacity must be positive: it sizes this array and is the modulus in add and getIndex.
     */
    private final LogRecord[] buffer;
    private final int capacity;
    /**
     * head is the next slot to write; once the buffer is full it is also the slot of the oldest
     * record.
     */
    private int head;
    private int count;
    private final Object lock = new Object();
    private final Handler handler;

    public ConsoleLogCollector(CoreTuff plugin, int capacity) {
        this.capacity = capacity;
        this.buffer = new LogRecord[capacity];
        this.head = 0;
        this.count = 0;
        this.handler = createHandler();

        Logger root = Logger.getLogger("");
        root.addHandler(handler);
    }

    public void uninstall() {
        Logger root = Logger.getLogger("");
        root.removeHandler(handler);
    }

    private Handler createHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                add(record);
            }

            @Override
            public void flush() {}

            @Override
            public void close() throws SecurityException {}
        };
    }

    private void add(LogRecord record) {
        synchronized (lock) {
            buffer[head] = record;
            // With capacity 4, six adds leave head at 2 and count at 4, the fifth and sixth
            // records having overwritten slots 0 and 1.
            head = (head + 1) % capacity;
            if (count < capacity) count++;
        }
    }

    public List<String> getRecent(int n) {
        synchronized (lock) {
            // Offsets count−size through count−1 are the newest records; in the 4-slot example
            // getRecent(2) reads offsets 2 and 3, which map to slots 0 and 1.
            int size = Math.min(n, count);
            List<String> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                int idx = getIndex(count - size + i);
                LogRecord record = buffer[idx];
                if (record != null) {
                    result.add(formatRecord(record));
                }
            }
            return result;
        }
    }

    public List<String> getAll() {
        return getRecent(capacity);
    }

    public List<String> search(String query) {
        if (query == null || query.isBlank()) return getAll();
        String lower = query.toLowerCase();
        synchronized (lock) {
            List<String> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int idx = getIndex(i);
                LogRecord record = buffer[idx];
                // Only the raw message is searched, not the level or time, and getMessage gives
                // the unformatted text, so parameter placeholders appear as written.
                if (record != null && record.getMessage() != null
                        && record.getMessage().toLowerCase().contains(lower)) {
                    result.add(formatRecord(record));
                }
            }
            return result;
        }
    }

    public void clear() {
        synchronized (lock) {
            for (int i = 0; i < capacity; i++) buffer[i] = null;
            head = 0;
            count = 0;
        }
    }

    public int size() {
        return count;
    }

    // Maps an offset from the oldest stored record to its slot in the ring buffer
    private int getIndex(int offset) {
        // Before the buffer wraps, records fill slots 0 to count−1 in order, so the offset is the
        // slot.
        if (count < capacity) return offset;
        // After wrapping the oldest record sits at head: head 2 with capacity 4 maps offsets 0..3
        // to slots 2, 3, 0, 1.
        return (head + offset) % capacity;
    }

    private String formatRecord(LogRecord record) {
        String level = record.getLevel().getName();
        String message = record.getMessage();
        if (message == null) message = "";
        // Produces lines like "[14:03:07] [INFO] Done", with the time in the JVM's default time
        // zone.
        return "[%s] [%s] %s".formatted(
            new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis())),
            level, message
        );
    }
}
