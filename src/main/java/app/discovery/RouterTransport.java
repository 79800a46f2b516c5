/*
 * Serves one channel's incoming connections. start listens, and serve blocks the calling thread
 * while accepting connections, handing each to the pool. Each connection is answered with 404 when
 * no running server has its service id, and with 401 when an internal channel's access policy
 * denies it; otherwise its caller may be learnt and the server's processor runs until the
 * connection closes. The serving lock is shared by serve and stop: stop closes the router and then
 * waits, up to two seconds, for serve to release the lock.
 */
package app.discovery;

import app.server.AccessPolicy;
import app.server.BaseServer;
import app.server.ServiceRegistry;
import app.transport.InternalTransport;
import app.transport.ServiceRouter;
import app.transport.WhisperLinkTransport;
import app.util.ConnectionPool;
import c.a.a.platform.PlatformManager;
import lib.link.core.data.Device;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves the connections of one channel: each accepted connection reads its headers, reaches the
 * running server of the requested service and runs its processor until the peer closes.
 */
public class RouterTransport {
    private static final String TAG = "RouterTransport";

    /**
     * Volatile because setRouter may swap it while another thread serves; stop reads it once into
     * a local.
     */
    private volatile ServiceRouter router;
    private final Registrar registrar;
    private final boolean secure;
    private final ConnectionPool pool;
    private final String channelName;
    /**
     * Volatile so that a stop on one thread ends the accept loop running on another.
     */
    private volatile boolean stopped;
    /** Held while serve() runs. */
    private final ReentrantLock serving = new ReentrantLock();

    public RouterTransport(ServiceRouter router, Registrar registrar, boolean secure, ConnectionPool pool,
            String channelName) {
        this.router = router;
        this.registrar = registrar;
        this.secure = secure;
        this.pool = pool;
        this.channelName = channelName;
    }

    public void start() throws TTransportException {
        // Resetting the flag lets a stopped transport be started again.
        stopped = false;
        router.listen();
    }

    /** Accepts connections until stopped; returns or throws when the server transport fails. */
    public void serve() throws TTransportException {
        // The lock is held for the whole loop, which is how stop tells that serve has returned.
        serving.lock();
        try {
            serveLoop();
        } finally {
            serving.unlock();
        }
    }

    private void serveLoop() throws TTransportException {
        while (!stopped) {
            final WhisperLinkTransport transport;
            try {
                transport = (WhisperLinkTransport) router.accept();
            } catch (TTransportException e) {
                // Closing the router in stop makes accept fail; once stopped, that failure ends
                // serve quietly, and any other failure is rethrown.
                if (stopped) {
                    return;
                }
                throw e;
            }
            // The loop goes back to accept at once; the connection runs on the pool under a task
            // name that carries the channel.
            pool.execute("RouterTransport_" + channelName, () -> handle(transport));
        }
    }

    private void handle(WhisperLinkTransport transport) {
        try {
            // The transport is opened before its service id is read.
            transport.open();
            BaseServer server = ServiceRegistry.getRunningServer(transport.getServiceId());
            if (server == null) {
                Logger.info(TAG, "No running server for " + transport.getServiceId());
                transport.setResponseCode(404);
                transport.flush();
                return;
            }
            // The access policy judges the internal channels; external ones are open to every peer.
            InternalTransport internal = PlatformManager.peekInstance().getChannelFactory(null, channelName);
            if (internal != null && server.getAccessDecision(internal) == AccessPolicy.Decision.DENY) {
                transport.setResponseCode(401);
                transport.flush();
                return;
            }
            // Both error paths set a code, flush and return; this flush sets no code and precedes
            // the processor.
            transport.flush();
            noteCaller(transport);
            TProcessor processor = server.createProcessor();
            TProtocol protocol = transport.getProtocol();
            // Each process call handles one request; the loop ends when the peer closes, typically
            // through a TTransportException logged at debug level.
            while (transport.isOpen()) {
                processor.process(protocol, protocol);
            }
        } catch (TTransportException e) {
            Logger.debug(TAG, "Connection ended on " + channelName + ": " + e.getMessage());
        } catch (TException | RuntimeException e) {
            Logger.warning(TAG, "Connection failed on " + channelName, e);
        } finally {
            // Runs on every path, including the early returns after 404 and 401.
            transport.close();
        }
    }

    // A caller this device does not know yet is learnt from the connection.
    private void noteCaller(WhisperLinkTransport transport) {
        // A null registrar is allowed and disables learning callers.
        if (registrar == null || DeviceUtils.isLocalDevice(transport.getDevice())) {
            return;
        }
        Device caller = transport.getDevice();
        // Only a caller with at least one route, and not known as an enabled device, is handed to
        // processFoundDevice.
        if (caller.getRoutesSize() > 0 && registrar.getDevice(caller.getUuid()) == null) {
            registrar.getDeviceManager().processFoundDevice(caller, null);
        }
    }

    public void stop() {
        // Set before closing the router, so that serveLoop reads the accept failure as a stop.
        stopped = true;
        ServiceRouter current = router;
        if (current != null) {
            current.close();
        }
        // A thread blocked in accept keeps the port listening until it wakes, so wait for serve to
        // return: once stop returns, the port refuses connections.
        try {
            // When serve has not run, the lock is free and taken at once; when serve is still
            // running after two seconds, stop returns anyway. A lock that is acquired is released
            // at once.
            if (serving.tryLock(2, TimeUnit.SECONDS)) {
                serving.unlock();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean hasValidServerTransport() {
        // Checks only that a router is set, not whether it is listening.
        return router != null;
    }

    public void setRouter(ServiceRouter router) {
        this.router = router;
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isSecure() {
        return secure;
    }
}
