package org.veldenex.coretuff.Features.Teleportation.Handler;

/**
 * Teleportation is not part of this program; only the type remains for the addon API.
 */
public interface ExecutionHandler {
}
