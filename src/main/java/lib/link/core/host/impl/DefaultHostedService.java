package lib.link.core.host.impl;

import c.a.a.platform.AbstractService;
import c.a.a.platform.PlatformConfig;

/**
 * A service declared in an application's service XML.
 */
public class DefaultHostedService extends AbstractService {

    /**
     * Adds nothing to AbstractService; all of its behaviour comes from the config.
     */
    public DefaultHostedService(PlatformConfig config) {
        super(config);
    }
}
