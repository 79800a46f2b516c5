/*
 * Keeps one callback connection per callback service ID, each with its own executor, and runs
 * callback work on that executor. registerCallback records a local-device filter in the map and,
 * under its interface type, in the CallbackRegistry. invokeCallback and invokeDiscoveryCallback
 * look the entry up and queue work that connects through the entry's ConnectionManager and hands
 * the client to an observer or listener. A read-write lock guards the map and the registry
 * together, while each holder's own monitor orders connects against deactivation. Connect or call
 * failures are logged and reported, and some error types remove the callback, which closes its
 * connection.
 */
package app.discovery;

import org.apache.thrift.TException;
import com.app.core.callback.CallbackRegistry;
import c.a.a.exception.WptException;
import com.app.core.service.DiscoveryCallbackService;
import lib.link.core.data.DiscoveryFilter;
import net.melroro.ConnectionManager;
import net.melroro.ConnectionManager.ConnectionListener;
import net.melroro.ConnectionManager.ConnectionObserver;
import net.melroro.DeviceUtils;
import net.melroro.Dispatcher;
import net.melroro.Logger;
import net.melroro.StringUtils;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A cache of open client callback connections, keyed by the callback service ID.
 * Callbacks are invoked on the executor of their connection.
 */
public class CallbackConnectionCache {
    /**
     * Outcome of queuing a callback. SUCCESS means the executor accepted the work, not that the
     * callback ran. REJECTED_EXCEPTION means the executor refused it. NO_CALLBACK_DATA means no
     * entry exists for the filter's service ID.
     */
    public enum InvokeResult {
        SUCCESS, REJECTED_EXCEPTION, NO_CALLBACK_DATA
    }
    
    /**
     * Guards both the connections map and the registry, so an entry and its registry record are
     * added and removed under one write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Maps the service ID returned by getConnectionId to its holder, with at most one holder per
     * ID.
     */
    private final HashMap<String, ConnectionHolder> connections
            = new HashMap<String, ConnectionHolder>();

    private final CallbackRegistry registry;

    
    /**
     * The callbacks array goes straight to the CallbackRegistry, and the map starts empty.
     */
    CallbackConnectionCache(Class<?>[] callbacks) {
        this.registry = new CallbackRegistry(callbacks);
        
    }
   
    // ----------------
    //  PRIVATE METHODS
    // ----------------
    
    private <N, T extends TServiceClient>void addConnection(DiscoveryFilter callback,
                                                       TServiceClientFactory<T> factory,
                                                       Class<N> iface) {
        // The write lock makes the existence check and the put one step. Two registrations of the
        // same ID that both pass the unlocked hasConnection check still create only one holder.
        lock.writeLock().lock();
        try {
            if (connections.containsKey(getConnectionId(callback))) {
                Logger.warning("CallbackConnectionCache", "Redundant call for addCallbackConnection for callback: "
                        + DeviceUtils.describeCallback(callback));
                // Returning here also skips registry.addCallback, so a duplicate is neither stored
                // nor re-registered; the finally block still releases the lock.
                return;
            }
            else {
                connections.put(getConnectionId(callback),
                                new ConnectionHolder(callback, factory));
            }
            
            // Runs only after a new holder was stored, keeping the registry in step with the map.
            registry.addCallback(iface, callback);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Takes the entry out under the lock, then shuts it down outside it. deactivate is
     * synchronized on the holder, so it waits for a connect that is in progress. Afterwards, work
     * that has not yet entered invokeIfActive finds the holder inactive and does nothing. When
     * reached from a failing callback's own handling, the thread already owns that monitor, so it
     * proceeds at once.
     */
    private void closeConnection(String connectionId) {
        ConnectionHolder holder = removeConnection(connectionId);
        if (holder != null) {
            holder.deactivate();
            holder.client.close();
            // Work already queued still runs but finds the holder inactive. A caller that fetched
            // the holder just before removal gets RejectedExecutionException from execute,
            // reported as REJECTED_EXCEPTION.
            holder.executor.shutdown();
        }
    }
    

    private <N, T extends TServiceClient>
        ConnectionHolder<N, T> removeConnection(String connectionId) {
        
        ConnectionHolder<N, T> holder = null;
        lock.writeLock().lock();
        try {
            // Null when the ID is absent; the registry removal below runs in either case.
            holder = connections.remove(connectionId);
            Logger.info("CallbackConnectionCache",
                       (holder == null ? "No callback entry found for: " : "Removing callback connection for: ")
                        + connectionId);
            registry.removeCallback(connectionId);
        }
        finally {
            lock.writeLock().unlock();
        }
        return holder;
    }
    

    private static String getConnectionId(DiscoveryFilter callback) {
        // A null filter, a missing callback service or an empty service ID raises
        // IllegalArgumentException. So getConnection, hasConnection and both invoke methods throw
        // for such input rather than return a status.
        if (callback == null || callback.getCallbackService() == null
                || StringUtils.isEmpty(callback.getCallbackService().getSid())) {
            throw new IllegalArgumentException("Invalid DeviceCallback -- must contain a callback service with a valid service ID");
        }
        
        return callback.getCallbackService().getSid();
    }
    

    /**
     * Only the lookup is under the read lock. The returned holder may be closed by another thread
     * right after; the active flag and the executor shutdown cover that case.
     */
    private ConnectionHolder getConnection(DiscoveryFilter callback) {
        lock.readLock().lock();
        try {
            return connections.get(getConnectionId(callback));
        }
        finally {
            lock.readLock().unlock();
        }
    }
    
    
    private boolean hasConnection(DiscoveryFilter callback) {
        return getConnection(callback) != null;
    }
      
    // ------------------
    //  PUBLIC METHODS
    // ------------------

    /**
     * Invokes the callback using the specified Consumer
     *
     * @param callback - DiscoveryFilter for the callback
     * @param consumer - Consumer to pass to the callback
     * @return the result status
     */
    public <N, T extends TServiceClient>InvokeResult invokeCallback(
            DiscoveryFilter callback, ConnectionObserver<N> consumer) {

        ConnectionHolder<N, T> clientWrapper = getConnection(callback);
        if (clientWrapper != null) {
            try {
                // execute only queues. The connect and the observer call run later on the
                // connection's executor, so their failures never reach this caller.
                clientWrapper.executor.execute(new CallbackTask(callback,
                                                                consumer,
                                                                clientWrapper));
                return InvokeResult.SUCCESS;
            }
            catch (RejectedExecutionException ex) {
                Logger.info("CallbackConnectionCache",
                           "couldn't invoke callback on executor. reason: " + ex.getMessage());
                return  InvokeResult.REJECTED_EXCEPTION;
            }
        }
        else {
            // Also reached after removeCallback or clearAll has closed the entry.
            Logger.info("CallbackConnectionCache","No callback data found when trying to invoke callback: "
                       + DeviceUtils.describeCallback(callback));
            return InvokeResult.NO_CALLBACK_DATA;
        }
    }
    
    /**
     * Invokes the callback for the specified filter with the specified listener
     * @param callback
     * @param listener
     * @return the result status
     */
    public InvokeResult invokeDiscoveryCallback(
            DiscoveryFilter callback, ConnectionListener<DiscoveryCallbackService.Iface> listener) {

        // Same flow as invokeCallback, but it queues a DiscoveryCallbackTask, whose connect and
        // call both retry.
        ConnectionHolder<DiscoveryCallbackService.Iface, DiscoveryCallbackService.Client> clientWrapper = getConnection(callback);
        if (clientWrapper != null) {
            try {
                clientWrapper.executor.execute(new DiscoveryCallbackTask(callback,
                                                                         listener,
                                                                         clientWrapper));
                return InvokeResult.SUCCESS;
            }
            catch (RejectedExecutionException ex) {
                Logger.info("CallbackConnectionCache",
                           "couldn't invoke callback on executor. reason: " + ex.getMessage());
                return  InvokeResult.REJECTED_EXCEPTION;
            }
        }
        else {
            Logger.info("CallbackConnectionCache","No callback data found when trying to invoke callback: "
                       + DeviceUtils.describeCallback(callback));
            return InvokeResult.NO_CALLBACK_DATA;
        }
    }
    

    /**
     * Returns the callbacks registered for the given type
     *
     * @param type
     *            the type of the callback that is being asked for
     * @return the set of callbacks registered for the type
     */
    public Set<DiscoveryFilter> getCallbacks(Class<?> type) {
        // The read lock keeps this read from overlapping a registry add or remove.
        lock.readLock().lock();
        try {
            return registry.getCallbacks(type);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Clears (removes) all cached connections
     */
    public void clearAll() {
        ArrayList<String> callbackIds;
        lock.writeLock().lock();
        try {
            // A copy of the keys, because closeConnection removes entries from the map.
            callbackIds = new ArrayList<String>(connections.keySet());
        }
        finally {
            lock.writeLock().unlock();
        }
        // Closed without the lock: deactivate waits for a running task, which may need the lock
        // to remove its own callback.
        for (String callbackId: callbackIds) {
            // Each closeConnection takes the write lock on its own. An ID already removed in
            // between, for example by a failing callback, only logs that no entry was found.
            closeConnection(callbackId);
        }
    }
    
    /**
     * Removes the connection for the specified callback
     * @param callback
     */
    public void removeCallback(DiscoveryFilter callback) {
        
        // Invalid or non-local filters are silently ignored here, while registerCallback throws
        // for them.
        if (isValidCallback(callback)) {
            closeConnection(getConnectionId(callback));
        }
    }

    /**
     * Registers the given callback for the interface type
     * @param callback - the callback to register
     */
    public <N, T extends TServiceClient>void registerCallback(DiscoveryFilter callback,
                                                          TServiceClientFactory<T> factory,
                  Class<N> iface) {
        if (isValidCallback(callback)) {
            // An unlocked pre-check that avoids the copy when the ID is already present;
            // addConnection checks again under the write lock.
            if (!hasConnection(callback)) {
                // The object stored as the holder's connection target and registry entry is
                // callback.deepCopy(), not the caller's filter.
                addConnection(callback.deepCopy(), factory, iface);
            }
        }
        else {           
            // Reached when isValidCallback fails: a null filter, a missing device or callback
            // service, an empty service ID, or a device that DeviceUtils does not report as local.
            throw new IllegalArgumentException("Invalid DeviceCallback -- callback must be hosted on local device");
        }
    }

    public void removeDeviceCallbacks(String deviceId) {
        Logger.debug("CallbackConnectionCache","removing device callbacks for: " + deviceId);
        // An empty device ID would match every key in the contains test below, because every
        // string contains the empty string, so it returns first.
        if (StringUtils.isEmpty(deviceId)) {
            return;
        }
        ArrayList<String> connectionIds = new ArrayList<String>();
        lock.writeLock().lock();
        try {
            for (String connectionId: connections.keySet()) {
                // Matches by substring. A device ID of "A1" selects both "A1-svc" and "xA12".
                if (connectionId.contains(deviceId)){                       
                    connectionIds.add(connectionId);
                }
            }
        }
        finally {
            lock.writeLock().unlock();
        }
        // Closed without the lock, as in clearAll.
        for (String connectionId: connectionIds) {
            closeConnection(connectionId);
        }
    }
      
    /**
     * Per-connection state: the ConnectionManager, the executor that runs its work, and an active
     * flag. client is not final because DiscoveryCallbackTask replaces it with a fresh manager
     * after failures.
     */
    private class ConnectionHolder<N, T extends TServiceClient> {
        public ConnectionManager<N, T> client;
        public final ExecutorService executor;
        private boolean active;
        
        public ConnectionHolder(DiscoveryFilter filter, TServiceClientFactory<T> factory) {
            client = new ConnectionManager<N, T>(filter, factory);
            // A new executor per connection, so shutting one down affects only that callback.
            executor = Dispatcher.newExecutor("CallbackConnectionCache_Data");
            active = true;
        }
        
        /**
         * Synchronized on the holder, the same monitor held across a connect, so a reader here
         * sees the write made by deactivate.
         */
        public synchronized boolean isActive() {
            return active;
        }
        
        public synchronized void deactivate() {
            active = false;
        }
    }
    
    /**
     * Connects to the callback and hands the connected client to the observer.
     */
    private class CallbackTask<N, T extends TServiceClient> implements Runnable {
        private final ConnectionObserver<N> observer;
        private final DiscoveryFilter filter;
        private final ConnectionHolder<N, T> holder;
        
        public CallbackTask(DiscoveryFilter callback, ConnectionObserver<N> consumer,
                            ConnectionHolder<N, T> holder) {
            this.filter = callback;
            this.observer = consumer;
            this.holder = holder;
        }
        
        /**
         * Holding the holder's monitor across the connect makes deactivate block until the connect
         * ends. Any run that starts after deactivation never connects.
         */
        private N invokeIfActive() {
            synchronized (holder) {
                /*
                 * If this connection is still marked active, try to connect to it.
                 */
                if (holder.isActive()) {
                    return invokeWithRetry(holder.client);
                }
                else {
                    return null;
                }
            }
        }

        /**
         * Tries to make the connection. On failure the error is logged, reported to the
         * observer, and the manager is closed.
         * @param manager - the manager to connect to as a local reference
         *    from the holder member function.
         */
        private N invokeWithRetry(ConnectionManager<N, T> manager) {
            // Makes a single attempt despite the name. Null is returned after a TException, so run
            // skips delivery.
            N client= null;
            
            synchronized (manager) {
                try {
                    // 2000 is the timeout argument to connectWithTimeout. A TException lands in
                    // the catch below; any other exception propagates out of run on the executor
                    // thread.
                    client = manager.connectWithTimeout(2000);
                }
                catch (TException e) {
                    logConnectFailure(e, filter);
                    handleConnectFailure(e);
                    // Closed after handleConnectFailure, which may already have removed and closed
                    // the whole entry through removeCallback.
                    manager.close();
                }
                
            }
            return client;
        }
        
        private void handleConnectFailure(Exception e) {
            // WptException extends TTransportException, so it has to be tested first; otherwise a
            // WptException would go down the plain transport branch. Other exception types, and
            // null, are only logged by the caller and reach no observer.
            if (e instanceof WptException) {
                WptException cex = (WptException) e;
                
                // A WPT error code of 1006 drops the callback
                if (cex.getType() == 1006) {
                    // This runs on the same connection's executor thread. closeConnection
                    // deactivates the holder, closes the manager and shuts down the executor,
                    // while this run continues to its end.
                    removeCallback(filter);
                }
                try {
                    // The observer gets the error code in both branches, whether or not the
                    // callback was removed.
                    observer.onAttempt(cex.getType());
                } catch (final TException e1) {
                    Logger.error("CallbackConnectionCache","handler.connectFail() throw exception", e1);
                }
            }
            else if (e instanceof TTransportException) {
                TTransportException ex = (TTransportException) e;

                // A NOT_OPEN transport error drops the callback
                if (ex.getType() == TTransportException.NOT_OPEN) {
                    removeCallback(filter);
                }
                try {
                    observer.onAttempt(ex.getType());
                } catch (TException e1) {
                    Logger.error("CallbackConnectionCache","handler.connectFail() throw exception", e1);
                }
            }
        }
        
        private void logConnectFailure(Exception ex, DiscoveryFilter callback) {
            // The WptException branch precedes the TTransportException branch for the same
            // subclass reason as in handleConnectFailure.
            if (ex instanceof WptException) {
                Logger.error("CallbackConnectionCache","Exception (WPTException), when attempting to connect to callback:"
                        + DeviceUtils.describeCallback(callback)
                        + ", reason=" + ((WptException)ex).getType()
                        + ", message=" + ex.getMessage());
            }  else if (ex instanceof TTransportException) {
                Logger.error("CallbackConnectionCache","Exception (TTransportException), when attempting to connect to callback:"
                            + DeviceUtils.describeCallback(callback)
                            + ", reason=" + ((TTransportException)ex).getType()
                            + ", message=" + ex.getMessage());
            }
            else {
                Logger.error("CallbackConnectionCache", "Failed to connect to callback: " + DeviceUtils.describeCallback(callback), ex);
            }
        }
        
        /**
         * onConnected runs under the client's monitor, so two runs delivering to the same client
         * object do not call the observer at once.
         */
        private void deliverResult(N client) {
            try {
                synchronized(client) {
                    observer.onConnected(client);
                }
            } catch(Exception e) {
                // Failures from the observer go through the same reporting as connect failures, so
                // a code of 1006 or a NOT_OPEN transport error also drops the callback.
                logConnectFailure(e, filter);
                handleConnectFailure(e);
            }
        }

        @Override
        public void run() {
            // Null means either the holder was inactive or the connect failed; in both cases
            // nothing is delivered.
            N client = invokeIfActive();
            
            if (client != null) {
                deliverResult(client);
            }
        }
    }

    /**
     * Invokes the discovery callback, retrying the connection and the call up to 3 times
     */
    private class DiscoveryCallbackTask implements Runnable {
        private final DiscoveryFilter filter;
        private final ConnectionListener<DiscoveryCallbackService.Iface> listener;
        private final ConnectionHolder<DiscoveryCallbackService.Iface, DiscoveryCallbackService.Client> holder;
        
        public DiscoveryCallbackTask(DiscoveryFilter callback, ConnectionListener<DiscoveryCallbackService.Iface> handler,
                            ConnectionHolder<DiscoveryCallbackService.Iface, DiscoveryCallbackService.Client> holder) {
            this.filter = callback;
            this.listener = handler;
            this.holder = holder;
        }
        
        /**
         * Same monitor rule as in CallbackTask. deliverDiscovery also calls this again to
         * reconnect after a failed call.
         */
        private DiscoveryCallbackService.Iface invokeIfActive() {
            synchronized (holder) {
                /*
                 * If this connection is still marked active, try to connect to it.
                 */
                if (holder.isActive()) {
                    return invokeWithRetry(holder.client);
                }
                else {
                    return null;
                }
            }
        }
        

        /**
         * Tries to make the connection, but handles connection errors appropriately and retries
         * up to 3 times for the connection to be established. If a connection could not be established,
         * then the last exception seen is invoked to signal how it failed.
         * @param manager - the manager to connect to as a local reference
         *    from the holder member function.
         */
        private DiscoveryCallbackService.Iface invokeWithRetry(ConnectionManager<DiscoveryCallbackService.Iface, DiscoveryCallbackService.Client> manager) {
            DiscoveryCallbackService.Iface client= null;
            
            synchronized (manager) {
                // Trace: attempts run with retries at 0, 1 and 2. After the third failure retries
                // is 3 and the loop ends with client null, so handleConnectFailure sees only the
                // last exception. Each failure closes the manager and installs a new one.
                int retries = 0;
                Exception lastExceptionSeen = null;
                while (retries < 3 && client == null) {
                    try {
                        Logger.debug("CallbackConnectionCache", "Create client for service discovery callback: Retry= " + retries);
                        client = manager.connectWithTimeout(2000);
                    }
                    catch (TException e) {
                        lastExceptionSeen = e;
                        logConnectFailure(e, filter);
                        retries++;
                        manager.close();
                        // Each retry uses a fresh manager, kept in the holder so that closing the
                        // cache closes the connection it makes.
                        holder.client = manager = new ConnectionManager(filter, new DiscoveryCallbackService.Client.Factory());
                    }                    
                }
                
                // Earlier failures are only logged; just the last one reaches the listener and may
                // remove the callback.
                if (client == null) {
                    handleConnectFailure(lastExceptionSeen);
                }
            }
            return client;
        }
        
        private void deliverDiscovery(DiscoveryCallbackService.Iface client) {
            boolean isSuccess = false;
            Exception lastExceptionSeen = null;
            int retries = 0;
            // Up to three accept calls, stopping at the first true. A thrown exception replaces
            // the manager and reconnects through invokeIfActive, which itself tries up to three
            // connects. If that reconnect yields null, the loop ends.
            while (retries < 3 && client != null && !isSuccess) {
                try {
                    synchronized(client) {
                        isSuccess = listener.accept(client);
                        Logger.debug("CallbackConnectionCache", "Service discovery callback invokes successfully");
                    }
                    // A listener that returns false without throwing uses up an attempt as well.
                    if (!isSuccess) {
                        retries++;
                    }
                } catch(Exception e) {
                    lastExceptionSeen = e;
                    logConnectFailure(e, filter);
                    retries++;
                    // Close the connection and retry
                    holder.client.close();
                    holder.client = new ConnectionManager(filter, new DiscoveryCallbackService.Client.Factory());
                    // Client becomes null if the holder was deactivated meanwhile or the reconnect
                    // failed. In the failed case, invokeWithRetry has already reported its own
                    // last exception, and the report after the loop then follows with the call's
                    // exception.
                    client = invokeIfActive();
                }
            }
            
            // A failure is reported only when no call succeeded; a failed call that a retry made
            // good is not.
            if (!isSuccess) {
                // When accept only returned false, lastExceptionSeen is null and matches neither
                // branch, so the listener is not told.
                handleConnectFailure(lastExceptionSeen);
            }
        }
        
        /**
         * Same rules as CallbackTask.handleConnectFailure, with the subclass tested first, but it
         * reports to the ConnectionListener.
         */
        private void handleConnectFailure(Exception e) {
            if (e instanceof WptException) {
                WptException cex = (WptException) e;
                
                if (cex.getType() == 1006) {
                    removeCallback(filter);
                }
                try {
                    listener.onAttempt(cex.getType());
                } catch (TException e1) {
                    Logger.error("CallbackConnectionCache","handler.connectFail() throw exception", e1);
                }
            }
            else if (e instanceof TTransportException) {
                TTransportException ex = (TTransportException) e;

                if (ex.getType() == TTransportException.NOT_OPEN) {
                    removeCallback(filter);
                }
                try {
                    listener.onAttempt(ex.getType());
                } catch (TException e1) {
                    Logger.error("CallbackConnectionCache","handler.connectFail() throw exception", e1);
                }
            }
        }
        
        private void logConnectFailure(Exception ex, DiscoveryFilter callback) {
            if (ex instanceof WptException) {
                Logger.error("CallbackConnectionCache","Exception (WPTException), when attempting to connect to callback:"
                        + DeviceUtils.describeCallback(callback)
                        + ", reason=" + ((WptException)ex).getType()
                        + ", message=" + ex.getMessage());
            }  else if (ex instanceof TTransportException) {
                Logger.error("CallbackConnectionCache","Exception (TTransportException), when attempting to connect to callback:"
                            + DeviceUtils.describeCallback(callback)
                            + ", reason=" + ((TTransportException)ex).getType()
                            + ", message=" + ex.getMessage());
            }
            else {
                Logger.error("CallbackConnectionCache", "Failed to connect to callback: " + DeviceUtils.describeCallback(callback), ex);
            }
        }
        
        @Override
        public void run() {
            // Delivery runs outside the holder's monitor, so closeConnection can deactivate the
            // holder while accept is running.
            DiscoveryCallbackService.Iface client = invokeIfActive();
            
            if (client != null) {
                deliverDiscovery(client);
            }
        }
    }

    /**
     * Stricter than getConnectionId, which requires neither a device nor a local one.
     */
    public boolean isValidCallback(DiscoveryFilter callback) {
        return callback != null
                && callback.getDevice() != null
                && callback.getCallbackService() != null
                && !StringUtils.isEmpty(callback.getCallbackService().getSid())
                && DeviceUtils.isLocalDevice(callback.getDevice());
    }
}
