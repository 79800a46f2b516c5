package app.transport;

/**
 * Marks a transport that TransportManager does not wrap again.
 */
public interface LegacyTransport {
}
