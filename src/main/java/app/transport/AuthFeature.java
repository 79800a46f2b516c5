/*
 * Authentication steps a security plugin supplies. A token is created for an outgoing connection,
 * to a remote device or over an internal route, turned into header text, read back from received
 * headers, and checked against the transport and channel.
 */
package app.transport;

import c.a.a.platform.ServiceFeature;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.Map;

/**
 * Authentication module, provided by a security plugin.
 */
public interface AuthFeature extends ServiceFeature {
    Object createAuthToken(Device remote, DiscoveredService service, TTransport transport) throws TTransportException;

    Object createInternalRouteToken(DiscoveredService service) throws TTransportException;

    String getAuthHeaders(Object token);

    Object readAuthToken(Map<String, String> headers);

    AuthFeatureTransport.TokenValidationResult checkToken(TTransport transport, Object token, String channel,
            Map<String, String> headers);
}
