package app.server;

import app.transport.InternalTransport;
import com.app.core.service.DiscoveryContext;
import lib.link.core.data.DiscoveredService;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

import java.util.List;

/**
 * A service hosted on this device: its description, its processor and its access policy.
 */
public abstract class BaseServer implements AccessPolicy {
    /**
     * This is 30 seconds. It applies only when the registry has no positive timeout of its own.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    /**
     * This must be set before the registry starts the server, because start reads its sid.
     */
    protected DiscoveredService discoveredService;
    private final AccessPolicy accessPolicy;

    /**
     * @param accessPolicy the policy consulted for connections; null allows every channel.
     */
    protected BaseServer(AccessPolicy accessPolicy) {
        this.accessPolicy = accessPolicy;
    }

    public DiscoveredService getDescription() {
        return discoveredService;
    }

    @Override
    public AccessPolicy.Decision getAccessDecision(InternalTransport transport) {
        // Without a policy the answer is DEFAULT, not ALLOW.
        return accessPolicy == null ? AccessPolicy.Decision.DEFAULT : accessPolicy.getAccessDecision(transport);
    }

    /** Read timeout of the server transports of this service. */
    public int getTimeoutMillis() {
        // A positive Builder timeout in ServiceRegistry takes precedence over this value.
        return DEFAULT_TIMEOUT_MILLIS;
    }

    /** Called by the registry once its services are registered, with their ids. */
    public void onServicesChanged(DiscoveryContext.Iface context, List<String> sinceChangeSet) throws TException {
    }

    /** Builds the processor that serves one connection. */
    public abstract TProcessor createProcessor();

    /** The object local callers use in place of a client: the service itself. */
    public Object asBinder() {
        // When the registry is local, this object is what it stores in the object cache under the
        // sid.
        return this;
    }

    public void start() {
    }

    public void onDestroy() {
    }
}
