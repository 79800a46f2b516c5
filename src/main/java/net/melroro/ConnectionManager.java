/*
 * Opens and keeps one Thrift client to a discovered service on a device, with retries, protocol
 * changes and channel failover. Every public connect method goes through `doConnect`, which
 * records metrics around `connectWithRetry`. That method loops over `connectOnce`, which asks
 * `TransportManager` for a transport, opens it, and builds the client through the factory or takes
 * it from an object cache. Failures are sorted by `mapConnectionError` and
 * `handleConnectionFailure` into a `WptException` (stop or fail over) or a `ChainedException`
 * (retry the same channel). The `transport`, `client`, `channel` and `protocol` fields are shared
 * across these steps, and most methods synchronize on the instance. `close` clears the transport
 * and client so the next attempt starts fresh.
 */
package net.melroro;

import c.a.a.exception.ChainedException;
import c.a.a.exception.WptException;
import c.a.a.platform.PlatformManager;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import net.sdk.core.transport.TWpObjectCacheTransport;
import net.sdk.core.transport.TokenCache;
import app.transport.TransportManager;
import app.transport.WhisperLinkTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConnectionManager<N, T extends TServiceClient>  {
    /**
     * Substrings searched for in exception messages by `isUnreachable`; the first one found turns
     * the failure into type 2.
     */
    private static final String[] unreachableErrorCodes = {"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};
    protected TTransport transport;
    /**
     * Cached across calls: `connectWithRetry` returns it at once while it is non-null, and only
     * `close` sets it back to null.
     */
    protected N client;
    protected TServiceClientFactory<T> clientFactory;
    protected Device device;
    protected DiscoveredService serviceDescription;
    protected String protocol;
    /**
     * Set from the `TransportManager` result in `createTransport`; it appears in metric names and
     * is the entry added to the exclusion set on failover.
     */
    protected String channel;
    private boolean metricsEnabled;
    /**
     * Null when the constructor gets a null or empty list; otherwise a private copy, tried in
     * order for the `FILTERED_CHANNELS` channel type.
     */
    private List<String> channelNames;
    private String serviceName;
 
    private Logger.Metrics.MetricEvent metrics;

    public interface ConnectionListener<N> {

        public boolean accept(N nativeClient) throws TException;

        public void onAttempt(int code) throws TException;
    }

    public interface ConnectionObserver<N> {

        public void onConnected(N nativeClient) throws TException;

        public void onAttempt(int code) throws TException;
    }

    /**
     * Bundles the per-attempt inputs that `createTransport` passes to
     * `TransportManager.getTransport`.
     */
    static final class ConnectionRequest {
        private final Device device;
   
        private final DiscoveredService description;
        private final String channel;
        private final ConnectOptions options;

        public ConnectionRequest(Device device,  DiscoveredService description,
                                 String channel, ConnectOptions options) {
            this.device = device;
            this.description = description;
            this.channel = channel;
            this.options = options;
        }

        public String getChannel() {
            return channel;
        }

        public Device getDevice() {
            return device;
        }

        public ConnectOptions getOptions() {
            return options;
        }

        public DiscoveredService getDescription() {
     
            return description;
        }
    }

    /**
     * The device stays null, the same value `initialize` stores for a local device.
     */
    public ConnectionManager(DiscoveredService description, TServiceClientFactory<T> factory) {
        if (description == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(null, description, factory, null);
        metricsEnabled = true;
    }

    public ConnectionManager(Device device,  DiscoveredService description,
                             TServiceClientFactory<T> factory) {
        this(device, description, factory, null);
        metricsEnabled = true;
    }

    public ConnectionManager(Device device,  DiscoveredService description, TServiceClientFactory<T> factory,
                             List<String> channelNames) {
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        }
        if (description == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(device, description, factory, channelNames);
        metricsEnabled = true;
    }

    /**
     * Delegates first and then overrides the `metricsEnabled` value set by the delegated
     * constructor.
     */
    public ConnectionManager(Device device,  DiscoveredService description, TServiceClientFactory<T> factory, boolean metricsEnabled) {
        this(device, description, factory, null);
        this.metricsEnabled = metricsEnabled;
    }


    /**
     * Does not set `metricsEnabled`, so it keeps the Java default of false.
     */
    public ConnectionManager(DiscoveryFilter deviceCallback, TServiceClientFactory<T> factory) {
        if (deviceCallback == null) {
            throw new IllegalArgumentException("Input DeviceCallback is null");
        }
        if (deviceCallback.getCallbackService() == null) {
            throw new IllegalArgumentException("Input DeviceCallback has null description");
        }
       
        if (factory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(deviceCallback.getDevice(), deviceCallback.getCallbackService(), factory, null);
    }

    /**
     * Counts the attempt. On success it counts one success under the channel resolved during
     * connecting. On failure it counts one failure for each excluded channel and one for the last
     * channel. The finally step records a `RECORD` event for the metrics object. A fresh exclusion
     * set per call means failover choices do not carry over to later connects.
     */
    private synchronized N doConnect(String channel, boolean retry, String protocol, int timeout, ConnectOptions options)
            throws TException {
 
        Set<String> excludedChannels = new HashSet<String>();
        try {
            if (metricsEnabled) {
                Logger.recordMetric(metrics, "CONNECTION_ATTEMPTS_"+ serviceName, Logger.Metrics.MetricKind.COUNTER, 1);
            }
            N nativeClient = connectWithRetry(channel, retry, protocol, timeout, options, excludedChannels);
            if (metricsEnabled) {
                Logger.recordMetric(metrics, "CONNECTION_SUCCESS_"+ serviceName + "_" + this.channel, Logger.Metrics.MetricKind.COUNTER, 1);
            }
            return nativeClient;
        } catch (TException e) {
            if (metricsEnabled) {
                if (!excludedChannels.isEmpty()) {
                    for (String excludedChannel : excludedChannels) {
                        Logger.recordMetric(metrics, "CONNECTION_FAILURE_" + serviceName + "_" + excludedChannel,
                                Logger.Metrics.MetricKind.COUNTER, 1);
                    }
                }
                Logger.recordMetric(metrics, "CONNECTION_FAILURE_"+ serviceName + "_" + this.channel, Logger.Metrics.MetricKind.COUNTER, 1);
            }
            throw e;
        } finally {
            if (metricsEnabled) {
                Logger.recordMetric(metrics, null, Logger.Metrics.MetricKind.RECORD, 0);
            }
        }
    }

    private TTransport createTransport(ConnectionRequest request, String protocol, int timeout,
                                Set<String> excludedChannels) throws TTransportException {
        TransportManager.TransportResult result = getTransportFactory().getTransport(
                request.device,
                request.description,
                request.channel,
                protocol,
                timeout,
                request.options,
                excludedChannels);
        // The transport manager may choose a different channel from the one requested, for example
        // when the request channel is null, so the field is overwritten with the channel actually
        // used.
        channel = result.channelId;
        return result.transport;
    }

    private void initialize(Device device,  DiscoveredService description,
                            TServiceClientFactory<T> clientFactory, List<String> channelNames) {
        this.client = null;
        this.transport = null;
        this.clientFactory = clientFactory;
        // Local devices are normalized to null, which `isDeviceUnknownError`,
        // `isConnectionRefused` and `shouldFailOver` rely on.
        this.device = (device == null || DeviceUtils.isLocalDevice(device) ? null : device);
        this.serviceDescription = description;
        this.channelNames = (channelNames == null || channelNames.isEmpty() ? null :
                new ArrayList<String>(channelNames));
        // Metric names use the app id for app services and the service id otherwise.
        this.serviceName = DeviceUtils.isAppService(description) ? PlatformManager.peekInstance().getAppId() : serviceDescription.getSid();
        metrics = Logger.newMetrics();
    }

    /**
     * Returning normally lets the loop in `connectWithRetry` try again. The count is incremented
     * before the call, so with retry allowed the first failure (1 < 2) continues and the second
     * (2) throws: at most two attempts per channel through this path.
     */
    private void handleRetry(boolean shouldRetry, int attemptsPerChannel, ChainedException e) throws WptException {
        Logger.debug("Connection", String.format("Attempts per channel :%d: channel :%s: should Retry :%s",
                attemptsPerChannel, channel, shouldRetry));
        if (shouldRetry && (attemptsPerChannel < 2)) {
            // continue retries
        } else {

            // Carries the exception wrapped in the `ChainedException` as the cause, with type -1.
            throw new WptException(-1, e.getWrappedException());
        }
    }

    private N createClient(WhisperLinkTransport transport) {
        TProtocol protocol = transport.getAssociatedProtocol();
        if (protocol != null) {
            return (N) getClientFactory().getClient(protocol);
        }
        return null;
    }

    /**
     * Parses a comma-separated header. It returns the first trimmed entry that is supported and
     * differs from the current `protocol` field. For example, with header "p1, p2", `protocol`
     * equal to "p1" and "p2" supported, the result is "p2". It returns null for an empty header or
     * when no entry qualifies.
     */
    private String selectProtocol(String supportedProtocolHeader) {
        if (StringUtils.isEmpty(supportedProtocolHeader)) {
            return null;
        }
        String[] protocols = supportedProtocolHeader.split(",");
        for (String prot : protocols) {
            prot = prot.trim();
            if (isProtocolSupported(prot) && !prot.equals(protocol)) {
                return prot;
            }
        }
        return null;
    }

    private boolean isSet(String str) {
        return (!StringUtils.isEmpty(str));

    }

    /**
     * For a `TWpObjectCacheTransport` the client is looked up by the transport's object key. A
     * missing entry is logged and counted, and `connectOnce` then opens the transport normally.
     * For any other transport the `client` field is returned as it stands.
     */
    private N loadCacheClient() {
        if (transport instanceof TWpObjectCacheTransport) {
            // Return a client bound to an existing cache object
            Logger.debug("Connection", "Returning a cache transport for " + serviceDescription.getSid());
            client = (N) TWpObjectCacheTransport.getCachedObject(((TWpObjectCacheTransport) transport).getObjectKey());
            if (client == null) {
                Logger.error("Connection", "Unable to get client for TWpObjectCacheTransport: " +
                        ((TWpObjectCacheTransport) transport).getObjectKey());
                if (metricsEnabled) {
                    Logger.recordMetric(metrics, String.format("%s%s_%s", Logger.CACHE_CLIENT_FAILURE_PREFIX, serviceName, channel),
                            Logger.Metrics.MetricKind.COUNTER, 1);
                }
            }
        }
        return client;
    }

    private boolean isUnreachable(Exception ex) {
        String message = ex.getMessage();
        if (message != null) {
            for (String unreachableErrorCode : unreachableErrorCodes) {
                if (message.contains(unreachableErrorCode)) {
                    Logger.error("Connection", "Could not reach service." + serviceDescription + "On device :"
                            + DeviceUtils.getDeviceName(device) + ". Error code :" + unreachableErrorCode);
                    Logger.debug("Connection", "Message :" + message);
                    if (metricsEnabled) {
                        Logger.recordMetric(metrics, String.format("%s%s_%s_%s", "CLIENT_WPTE_ERROR_CODE_",
                                unreachableErrorCode, serviceName, channel), Logger.Metrics.MetricKind.COUNTER, 1);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNoRouteError(Exception ex) {
        // Type 1 is also what `connectOnce` throws when no transport is returned, so that case is
        // logged here as no route.
        if ((ex instanceof WptException) && (((WptException) ex).getType() == 1)) {
            Logger.error("Connection", "No route to service :" + serviceDescription + ": on device :" +
                    DeviceUtils.getDeviceName(device));
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the transport has no code or reading it throws; `handleConnectionFailure`
     * treats -1 as "no response to interpret".
     */
    int readResponseCode(WhisperLinkTransport transport) {
        int code = -1;
        try {
            code = transport.getResponseCode();
            Logger.debug("Connection", "Error code obtained from response :" + code);
        } catch (TTransportException e) {
            Logger.error("Connection", "ErrorType: " + e.getType() + " " + e);
        }
        if (code == -1) {
            Logger.warning("Connection", "Could not get response code for connection failure to :"
                    + serviceDescription + ": on device :" + DeviceUtils.getDeviceName(device));
        }
        return code;
    }

    synchronized ConnectionRequest newConnectionRequest(String desiredChannel, ConnectOptions options) {
        // Options are dropped for app services, so their transport request carries no
        // `ConnectOptions`.
        ConnectOptions actualOptions = (DeviceUtils.isAppService(serviceDescription)) ? null : options;
        return new ConnectionRequest(device, serviceDescription, desiredChannel, actualOptions);
    }


    public synchronized N connectWithTimeout(int timeout) throws TException {
        return doConnect(null, true, null, timeout, null);
    }

    public synchronized N connectWithOptions(ConnectOptions options) {
        // A timeout of 0 is passed through unchanged to the transport manager.
        return connectWithOptionsAndTimeout(options, 0);
    }

    /**
     * `sneakyThrow` lets a checked `TException` leave this method even though it declares none.
     * Without the filtered channel type, or with no channel names, there is a single `doConnect`.
     * Otherwise each configured channel is tried in order; the first success is returned and the
     * last failure is rethrown.
     */
    public synchronized N connectWithOptionsAndTimeout(ConnectOptions options, int timeout) {
        try {
            if (options == null) {
                return connectWithTimeout(timeout);
            }

            if (!"FILTERED_CHANNELS".equals(options.getChannelType())
                    || channelNames == null || channelNames.isEmpty()) {
                return doConnect(null, true, null, timeout, options);
            }
            TException recordedException = null;
            Iterator<String> iterator = channelNames.iterator();
            while (iterator.hasNext()) {
                final String channelTypeToUse = iterator.next();
                try {
                    // Each call builds its own exclusion set; a failed call has already closed the
                    // transport and cleared `client`, so the next channel starts clean.
                    return doConnect(channelTypeToUse, true, null, timeout, options);
                } catch (TException e) {
                    Logger.error("Connection", String.format("Connection with %s fails", channelTypeToUse));
                    Logger.debug("Connection", "Error:", e);
                    recordedException = e;

                }
            }
            if (recordedException != null) {
                throw recordedException;
            }
            throw new TException("Cannot make connection");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized N connectWithProtocol(String desiredChannel, String protocol, int timeout) throws TException {

        return doConnect(desiredChannel, true, protocol, timeout, null);
    }

    /**
     * Steps run in order: build the request, get the transport, apply the retry count, try the
     * cache, then open and create the client. On any exception the setup timer is removed. Then
     * `mapConnectionError` may throw a specific type, `handleConnectionFailure` may throw from the
     * response code, and otherwise a generic -1 error is thrown.
     */
    synchronized N connectOnce(String desiredChannel, String protocol,
                               int timeout, ConnectOptions options,
                               Set<String> excludedChannels) throws WptException, ChainedException {
        Logger.debug("Connection", "doConnectOnce, device=" + DeviceUtils.getDeviceUuid(device)
                + ", service=" + serviceDescription + ", protocol=" + protocol + ", channel=" + desiredChannel
                + "; excluded=" + excludedChannels);
        try {
            ConnectionRequest request = newConnectionRequest(desiredChannel, options);
            // -1 means no options, and the transport's retry count is then left untouched.
            int retries = (options != null ? options.getMaxRetries() : -1);
            transport = createTransport(request, protocol, timeout, excludedChannels);
            if (transport == null) {
                // Thrown inside the try, so the catch passes it to `mapConnectionError`, where
                // `isNoRouteError` rethrows it as type 1 with this exception as cause.
                throw new WptException(1);
            } else {
                if (retries != -1 && transport instanceof WhisperLinkTransport) {
                    ((WhisperLinkTransport) transport).setMaxRetries(retries);
                }
            }
            client = loadCacheClient();
            if (client == null) {
                if (metricsEnabled) {
                    Logger.recordMetric(metrics, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceName, channel),
                            Logger.Metrics.MetricKind.START_TIMER, 0);
                }
                // Opening happens only when no cached client was found; the setup timer spans the
                // open and the client creation.
                transport.open();
                if (transport instanceof WhisperLinkTransport) {
                    WhisperLinkTransport wlt = (WhisperLinkTransport) transport;
                    client = (N) getClientFactory().getClient(wlt.getProtocol());
                    createClient(wlt);
                } else {
                    client = (N) getClientFactory().getClient(DeviceUtils.getDefaultProtocol(transport));
                }
                if (metricsEnabled) {
                    Logger.recordMetric(metrics, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceName, channel),
                            Logger.Metrics.MetricKind.STOP_TIMER, 0);
                }
            }
        } catch (Exception e) {
            Logger.debug("Connection", "Exception in connection:" + e.getMessage(), e);
            if (metricsEnabled) {
                // The timer is removed rather than stopped, so failed attempts add no setup time.
                Logger.recordMetric(metrics, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceName, channel),
                        Logger.Metrics.MetricKind.REMOVE_TIMER, 0);
            }
            mapConnectionError(e);
            // Passes the `transport` field, which may still be null if `createTransport` threw.
            handleConnectionFailure(transport, protocol, e);
            throw new WptException(-1,
                    "Unknown error: " + e.getClass().toString() + ":" + e.getMessage());
        }
        // Reached when the cache lookup failed for a cache transport, or when the factory returned
        // null.
        if (client == null) {
            throw new WptException(-1, "Connection client is null");
        }

        return client;
    }


    /**
     * A `ChainedException` retries the same channel through `handleRetry`. A `WptException` fails
     * over only when the caller named no channel, the type is 2 or 1012, and a channel was
     * resolved. The failed channel is then excluded and the count reset, so the transport manager
     * picks another channel. Any other error is rethrown.
     */
    synchronized N connectWithRetry(final String channelTypeToUse, boolean allowRetry, final String protocolToUse, final int timeOut, ConnectOptions options, Set<String> excludedChannels) throws WptException {
        boolean connected = false;

        if (client != null) {
            return client;
        }
        // Stored in the field because `connectOnce` is passed the field, and a 501 response can
        // replace it in `handleErrorCode` before the next loop pass.
        this.protocol = protocolToUse;
        int attemptsForChannel = 0;
        while (true) {
            Logger.debug("Connection", "Connection Attempt #:" + attemptsForChannel + ": Excluded transports :"
                    + excludedChannels);
            try {
                client = connectOnce(channelTypeToUse, protocol, timeOut, options, excludedChannels);
                connected = true;
                return client;
            } catch (ChainedException e) {
                if (e.getWrappedException() instanceof WptException && metricsEnabled) {
                    WptException wptException = (WptException) e.getWrappedException();
                    Logger.recordMetric(metrics, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_",
                            wptException.getType(), serviceName, channel), Logger.Metrics.MetricKind.COUNTER, 1);
                }
                handleRetry(allowRetry, ++attemptsForChannel, e);
            } catch (WptException e) {
                if (metricsEnabled) {

                        // Socket timeouts are counted under code 1007 instead of the exception's
                        // own type.
                        Logger.recordMetric(metrics, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_",
                                isSocketTimeout(e) ? 1007 : e.getType(), serviceName, channel),
                                Logger.Metrics.MetricKind.COUNTER, 1);

                }
                Logger.error("Connection", "Exception in connection. Exception code :" + e.getType() + " :" + e.getClass().toString() + " :" + e.getMessage());
                if (!isSet(channelTypeToUse) && isRetryableError(e) && channel != null) {
                    Logger.info("Connection", "Excluded transport :" + channel);
                    if (metricsEnabled) {
                        Logger.recordMetric(metrics, String.format("%s%s_%s", "CONNECTION_FAIL_OVER_", serviceName, channel),
                                Logger.Metrics.MetricKind.COUNTER, 1);
                    }
                    excludedChannels.add(channel);
                    attemptsForChannel = 0;
                } else {
                    throw e;
                }

            } finally {
                // Every attempt that did not end in a connection is closed.
                if (!connected) {
                    close();
                }
            }
        }
    }

    /**
     * Once the transport is nulled, a second call only logs and clears `client`.
     */
    public synchronized void close() {
        Logger.debug("Connection", "calling Connection.close for device() " + DeviceUtils.getDeviceUuid(device));
        if (transport != null) {
            transport.close();
            transport = null;
        }
        client = null;
    }

    /**
     * Tokens for the device's UUID are removed only when the platform has a `TokenCache` module.
     */
    void removeDeviceFromCache(Device device) {
        if (PlatformManager.peekInstance().hasModule(TokenCache.class)) {
            PlatformManager.peekInstance()
                    .getModule(TokenCache.class)
                    .removeTokens(device.getUuid());
        }
    }

    /**
     * Does nothing for transports other than `WhisperLinkTransport`, leaving `connectOnce` to
     * throw its generic error. A -1 response code goes to `rethrowConnectionError`, which always
     * throws. Otherwise the status is mapped to a `WptException`, thrown directly or wrapped in a
     * `ChainedException` when `handleErrorCode` allows a retry.
     */
    void handleConnectionFailure(TTransport failedTransport, String requestedProtocol, Exception ex)
            throws WptException, ChainedException {
	    if (failedTransport instanceof WhisperLinkTransport) {
	        WhisperLinkTransport transport = (WhisperLinkTransport) failedTransport;
	        int responseCode = readResponseCode(transport);
	        if (responseCode == -1) {
	            rethrowConnectionError(ex);
	        }
	        WptException wptEx = WhisperLinkTransport.errorForStatus(responseCode);
	        boolean retry = handleErrorCode(transport, requestedProtocol, responseCode);
	        Logger.debug("Connection", "Error code obtained from response=" + responseCode + ", performRetry=" + retry);
	
	        if (retry) {
	            throw new ChainedException("Connection retry is possible", wptEx);
	        }
	        throw wptEx;
	    }
	}

    /**
     * Types 2 and 1012 are the ones `mapConnectionError` gives for unreachable hosts and for
     * remote transports that failed to open or timed out.
     */
    boolean isRetryableError(WptException wpte) {
        return (wpte.getType() == 2 ||
                wpte.getType() == 1012);
    }

    /**
     * 505 retries only if a symmetric discovery probe of the remote device succeeds. 401 clears
     * the device's tokens and retries, and returns false at once when there is no remote device.
     * 501 retries with another protocol taken from the response header. Retries are still capped
     * by `handleRetry`.
     */
    synchronized boolean handleErrorCode(WhisperLinkTransport transport,
                                         String requestedProtocol,
                                         int responseCode) {
        boolean retry = false;
        switch (responseCode) {
            case 505:
                if (device != null) {
                    Logger.info("Connection", "Service requires symmetric discovery but the local device is unknown on destination device");
                    if (ServiceProbe.probeService(device, getChannel())) {
                        retry = true;
                    }
                }
                Logger.debug("Connection", "Error code is not recognized, code=" + responseCode);
                break;
            case 401:
                Logger.info("Connection", "Unable to authenticate with other device, clearing tokens and retrying (once).");
                if (device == null) {
                    return false;
                }
                removeDeviceFromCache(device);
                retry = true;
                break;
            case 501:
                String headers = transport.getResponseHeader("x-amzn-avail-prots");
                Logger.info("Connection", "supported headers :" + headers);
                String newProtocol = selectProtocol(headers);
                if (!StringUtils.isEmpty(newProtocol)) {
                    Logger.info("Connection", "Specified protocol " + requestedProtocol +
                            " is not supported, attempting connection again with new protocol: " + newProtocol);
                    // Changes the shared field, so the next `connectOnce` pass in
                    // `connectWithRetry` requests the new protocol.
                    protocol = newProtocol;
                    retry = true;
                }
                break;
            default:
                Logger.debug("Connection", "Error code is not recognized, code=" + responseCode);
                break;
        }
        return retry;
    }

    /**
     * Only an app service on the local device can give this result; the message must contain
     * "Connection refused".
     */
    boolean isConnectionRefused(Exception e) {
        return (e instanceof TTransportException
                && DeviceUtils.isAppService(serviceDescription)
                && (device == null || DeviceUtils.isLocalDevice(device))
                && e.getMessage() != null
                && e.getMessage().contains("Connection refused"));
    }

    boolean isProtocolSupported(String protocolName) {
        return DeviceUtils.isSupportedProtocol(protocolName);
    }

    public synchronized N connect() throws TException {
        return doConnect(null, true, null, 0, null);
    }

    boolean isDeviceUnknownError(Exception ex) {
        return ((device == null || DeviceUtils.isLocalDevice(device)) && ex instanceof TTransportException);
    }

    public synchronized String getChannel() {
        return channel;
    }

    /**
     * Requires a remote device and a transport error of type `NOT_OPEN` or `TIMED_OUT`.
     */
    boolean shouldFailOver(Exception e) {
        return ((device != null && !DeviceUtils.isLocalDevice(device))
                && e instanceof TTransportException
                && (((TTransportException) e).getType() == TTransportException.NOT_OPEN
                || ((TTransportException) e).getType() == TTransportException.TIMED_OUT));
    }

    public synchronized N getClient() {
        return client;
    }

    boolean isSocketTimeout(Exception ex) {
        String msg = ex.getMessage();
        return (!StringUtils.isEmpty(msg) && msg.contains("SocketTimeoutException"));
    }

    synchronized TServiceClientFactory<T> getClientFactory() {
        return clientFactory;
    }

    /**
     * Checks run in order and the first match throws. For example, a message containing
     * "ECONNREFUSED" becomes type 2 before `isDeviceUnknownError` or `shouldFailOver` is tried.
     * With no match the method returns, and `handleConnectionFailure` runs next.
     */
    void mapConnectionError(Exception ex) throws WptException {
        if (isNoRouteError(ex)) {
            throw new WptException(1, ex);
        }
        if (isUnreachable(ex)) {
            Logger.debug("Connection", "Return ERROR_DEVICE_UNREACHABLE");
            throw new WptException(2, ex);
        }
        if (isDeviceUnknownError(ex)) {
            if (isConnectionRefused(ex)) {
                throw new WptException(1006, ex);
            } else {
                throw new WptException(1011, ex);
            }
        }
        if (shouldFailOver(ex)) {
            throw new WptException(1012, ex);
        }
    }

    /**
     * Package-visible, so this is the single point where the transport source is obtained.
     */
    TransportManager getTransportFactory() {
        return TransportManager.getInstance();
    }

    /**
     * Keeps a `WptException` whose type is non-zero; anything else is wrapped as type -1.
     */
    void rethrowConnectionError(Exception ex) throws WptException {
        if (ex instanceof WptException
                && ((WptException) ex).getType() != 0) {
            throw (WptException) ex;
        }
        throw new WptException(-1, ex);
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // Type erasure makes the cast unchecked, so the original throwable is thrown; the
        // `RuntimeException` return type lets callers write `throw sneakyThrow(e)`.
        throw (E) thrown;
    }
}
