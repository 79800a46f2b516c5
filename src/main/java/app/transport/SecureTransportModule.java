/*
 * Security plugin hooks that wrap plain transports. wrapTransport turns a client transport into a
 * WhisperLinkTransport, using the local and remote identities, the channel, the protocol and the
 * connection metadata. wrapServerTransport turns a server transport into a ServiceRouter and is
 * given a TokenValidator.
 */
package app.transport;

import c.a.a.platform.ServiceFeature;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;

/**
 * Secure channel module, provided by a security plugin.
 */
public interface SecureTransportModule extends ServiceFeature {
    WhisperLinkTransport wrapTransport(TTransport transport, String associatedId, DiscoveredService service,
            Device local, Device remote, String channel, String protocol, String serviceHash, int connectionVersion,
            String connectionMetadata, String accountHint, String deviceType);

    ServiceRouter wrapServerTransport(TServerTransport transport, TokenValidator validator, String channel,
            boolean internal, boolean serviceSide);
}
