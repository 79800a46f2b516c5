/*
 * Supplies the ProtocolFactory that GenericPlatform hands to its hosted-service parser, building
 * each service as a DefaultHostedService from its configuration.
 */
package c.a.a.platform;

import lib.link.core.host.impl.DefaultHostedService;
import lib.link.core.service.Service;

/**
 * Default implementation of the ProtocolFactory
 */
class DefaultProtocolFactory implements ProtocolFactory {
    @Override
    public Service createService(PlatformConfig config) {
        return new DefaultHostedService(config);
    }
}
