package app.server;

import app.transport.InternalTransport;

/**
 * Decides whether a connection that arrived on a channel may reach a service.
 */
public interface AccessPolicy {
    /**
     * DEFAULT is what BaseServer reports when it has no policy.
     */
    enum Decision { ALLOW, DENY, DEFAULT }

    Decision getAccessDecision(InternalTransport transport);
}
