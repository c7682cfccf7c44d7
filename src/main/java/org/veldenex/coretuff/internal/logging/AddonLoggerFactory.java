package org.veldenex.coretuff.internal.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Creates per-addon namespaced loggers.
 *
 * Addon loggers are named {@code CoreTuff.Addons.<addonId>}.
 */
public final class AddonLoggerFactory {

    /**
     * Keyed by addon ID only, so the first create() call for an ID fixes that logger's display
     * name and level; later calls get the same instance whatever name they pass.
     */
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    private AddonLoggerFactory() {}

    /**
     * Creates or retrieves a logger for the given addon.
     *
     * @param addonId   the addon's unique ID
     * @param addonName the addon's display name (used in log messages)
     * @return a named Logger
     */
    public static Logger create(String addonId, String addonName) {
        // computeIfAbsent keeps concurrent create() calls for one ID from building two loggers.
        return loggers.computeIfAbsent(addonId, id -> {
            Logger parent = Logger.getLogger("CoreTuff.Addons");
            // The logger is attached to the parent of "CoreTuff.Addons" when there is one, and to
            // "CoreTuff.Addons" itself otherwise.
            Logger logger = new AddonLogger(addonId, addonName,
                    parent.getParent() != null ? parent.getParent() : parent);
            // The level is copied only once, at creation; later level changes on the parent are
            // not picked up here. A null level means it inherits.
            logger.setLevel(parent.getLevel());
            // Records are passed up to the parent's handlers, because this logger has none of its
            // own.
            logger.setUseParentHandlers(true);
            return logger;
        });
    }

    /**
     * Retrieves an existing logger for the addon, or null if not yet created.
     */
    public static Logger get(String addonId) {
        return loggers.get(addonId);
    }

    /**
     * Custom logger that prefixes messages with the addon name.
     */
    private static class AddonLogger extends Logger {

        private final String addonId;
        private final String addonName;

        AddonLogger(String addonId, String addonName, Logger parent) {
            // Built with the constructor, not Logger.getLogger, so LogManager does not register
            // this name and getLogger returns a different logger. The null argument means there is
            // no resource bundle.
            super("CoreTuff.Addons." + addonId, null);
            this.addonId = addonId;
            this.addonName = addonName;
            setParent(parent);
        }

        /**
         * The other logging methods of java.util.logging.Logger route through log(LogRecord), so
         * the prefix is added once to every record. The record is changed in place, so handlers
         * see the prefixed message.
         */
        @Override
        public void log(LogRecord record) {
            record.setMessage("[" + addonName + "] " + record.getMessage());
            super.log(record);
        }
    }
}
