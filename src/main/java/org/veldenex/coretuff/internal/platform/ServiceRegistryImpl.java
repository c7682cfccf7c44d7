/*
 * Keeps one service instance per class key in a concurrent map: register wraps the class, instance
 * and priority in a record, get unwraps the instance or returns null, require turns that null into
 * an exception, and isRegistered checks only whether the key exists.
 */
package org.veldenex.coretuff.internal.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.veldenex.coretuff.api.platform.ServiceRegistry;

/**
 * In-memory service registry.
 *
 * <p>Thread-safe. Services are keyed by their interface {@link Class}.
 * Registering the same class again replaces the existing registration.
 */
public class ServiceRegistryImpl implements ServiceRegistry {

    private final Map<Class<?>, RegisteredService<?>> services = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> serviceClass, T service, ServicePriority priority) {
        // The stored priority plays no part here, so a later registration overwrites the earlier
        // one even if the earlier one has higher priority.
        services.put(serviceClass, new RegisteredService<>(serviceClass, service, priority));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Class<T> serviceClass) {
        RegisteredService<?> rs = services.get(serviceClass);
        // The cast holds because register only stores a T instance under a Class<T> key.
        return rs != null ? (T) rs.service() : null;
    }

    @Override
    public <T> T require(Class<T> serviceClass) {
        T service = get(serviceClass);
        if (service == null) {
            throw new IllegalStateException(
                    "Required service not registered: " + serviceClass.getName());
        }
        return service;
    }

    @Override
    public boolean isRegistered(Class<?> serviceClass) {
        return services.containsKey(serviceClass);
    }

    private record RegisteredService<T>(Class<T> type, T service, ServicePriority priority) {}
}
