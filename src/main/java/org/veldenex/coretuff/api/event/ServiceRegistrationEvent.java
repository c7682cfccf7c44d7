/*
 * Event describing one service registration: the class the service was registered under, the
 * service instance, and its ServiceRegistry priority. The fields are plain Class<?> and Object, so
 * listeners cast the service themselves.
 */
package org.veldenex.coretuff.api.event;

import org.veldenex.coretuff.api.platform.ServiceRegistry;

/**
 * Fired when a service is registered with the
 * {@link org.veldenex.coretuff.api.platform.ServiceRegistry}.
 */
public class ServiceRegistrationEvent extends CoreTuffEvent {

    /**
     * No generics tie these two fields together, and nothing here checks that service is an
     * instance of serviceClass.
     */
    private final Class<?> serviceClass;
    private final Object service;
    private final ServiceRegistry.ServicePriority priority;

    public ServiceRegistrationEvent(Class<?> serviceClass, Object service,
            ServiceRegistry.ServicePriority priority) {
        this.serviceClass = serviceClass;
        this.service = service;
        this.priority = priority;
    }

    public Class<?> serviceClass() {
        return serviceClass;
    }

    public Object service() {
        return service;
    }

    public ServiceRegistry.ServicePriority priority() {
        return priority;
    }
}
