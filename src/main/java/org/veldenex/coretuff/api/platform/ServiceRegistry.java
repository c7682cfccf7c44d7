package org.veldenex.coretuff.api.platform;

/**
 * Service locator for the CoreTuff platform.
 *
 * <p>Provides a typed registry where platform subsystems and addons can expose
 * and discover services without tight coupling. Services are registered by
 * interface type and looked up by the same type.</p>
 */
public interface ServiceRegistry {

    /**
     * Register a service under its interface type.
     *
     * @param type the service interface type
     * @param instance the implementation instance
     * @param priority registration priority
     * @param <T> the service type
     */
    <T> void register(Class<T> type, T instance, ServicePriority priority);

    /**
     * Get a registered service by type.
     *
     * @param type the service interface type
     * @param <T> the service type
     * @return the service instance
     */
    <T> T get(Class<T> type);

    /**
     * Get a required service by type.
     *
     * @param type the service interface type
     * @param <T> the service type
     * @return the service instance
     */
    <T> T require(Class<T> type);

    /**
     * Check if a service type is registered.
     */
    boolean isRegistered(Class<?> type);

    /**
     * Service registration priority levels.
     */
    enum ServicePriority {
        /**
         * Constants run from lowest to highest, so ordinal order and compareTo rank priorities;
         * inserting or reordering constants changes every such comparison.
         */
        LOWEST,
        LOW,
        NORMAL,
        HIGH,
        HIGHEST
    }
}
