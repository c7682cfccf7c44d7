/*
 * Declares security checks made per requester object: an access check against a capability, a
 * boolean capability test, a trust-level lookup and an explicit denial with a reason.
 */
package org.veldenex.coretuff.api.platform;

import org.veldenex.coretuff.api.addon.Capability;
import org.veldenex.coretuff.api.addon.TrustLevel;

/**
 * Manages sandboxing and security enforcement for the platform.
 */
public interface PlatformSecurityManager {

    void checkAccess(Object requester, Capability required);

    boolean hasCapability(Object requester, Capability capability);

    TrustLevel trustLevel(Object requester);

    void denyAccess(Object requester, Capability required, String reason);
}
