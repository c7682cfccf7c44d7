package org.veldenex.coretuff.api.event;

/**
 * Base type of the events the platform describes.
 */
public abstract class CoreTuffEvent {
}
