package net.sdk.core.transport;

import c.a.a.platform.ServiceFeature;

/**
 * Authentication tokens kept per remote device, provided by a security plugin.
 */
public interface TokenCache extends ServiceFeature {
    /**
     * Drops every token kept for the device with this UUID.
     */
    void removeTokens(String deviceUuid);
}
