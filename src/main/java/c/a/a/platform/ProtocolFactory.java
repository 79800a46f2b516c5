package c.a.a.platform;

import lib.link.core.service.Service;

/**
 * Factory that creates services from a platform configuration.
 */
public interface ProtocolFactory {
    /**
     * Creates the service.
     *
     * @param config Platform configuration
     * @return Created service.
     */
    Service createService(PlatformConfig config);
}
