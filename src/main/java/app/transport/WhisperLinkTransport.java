/*
 * Wraps a Thrift transport with an HTTP-style handshake. A client writes a POST request line and
 * name:value headers about its device, target service, channel and connection, then parses the
 * server's status line and response headers on its first read. A server reads and validates those
 * headers, checks the caller's token and service route, and writes a status line with any response
 * headers before its first outgoing bytes. open() drives the handshake; afterwards reads pass to
 * the delegate and writes are gathered in a 1470-byte buffer under a lock. The flags firstRead and
 * responseUnwritten make each side's header step run once.
 */
package app.transport;

import org.apache.thrift.TException;
import lib.link.core.data.Address;
import lib.link.core.data.DescriptionFilter;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.Device;
import com.app.core.service.DiscoveryContext;
import c.a.a.exception.WptException;
import c.a.a.platform.PlatformManager;
import net.melroro.DeviceUtils;
import net.melroro.Devices;
import net.melroro.Logger;
import net.melroro.ConnectionManager;
import net.melroro.StringUtils;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Transport that exchanges the WhisperLink HTTP style connection headers before
 * handing the data over to its delegate transport.
 */
public class WhisperLinkTransport extends LayeredTransport {

    private static final String             TAG                     = "TWhisperLinkTransport";

    /**
     * Request line prefix; readIncomingHeaders finds it with indexOf and starts header parsing
     * after the CRLF that follows, so the version text after it is not checked on the server.
     */
    private static final String             REQUEST_TYPE            = "POST /whisperlink ";
    /**
     * Prefix a response must start with; parseResponseStatus returns 400 without it, and its
     * length is where the search for the space before the status code begins.
     */
    private static final String             HTTP_PREAMBLE           = "HTTP/";
    private static final String             HTTP_VERSION            = "1.0";
    private static final String             HTTP_NEWLINE            = "\r\n";
    /**
     * Status codes the server writes; errorForStatus turns them into WptException codes on the
     * client, matching 404, 506 and 507 as literals.
     */
    private static final int                HTTP_OK                 = 200;
    private static final int                HTTP_FAIL               = 400;
    private static final int                HTTP_FAIL_UNAUTHORIZED  = 401;
    private static final int                HTTP_SERVER_INTERNAL    = 500;
    private static final int                HTTP_NOT_IMPLEMENTED    = 501;
    private static final int                HTTP_NO_CALLER_DEVICE   = 505;
    private static final int                HTTP_SERVER_BUSY        = 503;
    private static final int                HTTP_CORE_BUSY          = 504;

    /*
     * Error codes are extended to client for non-200 responses in http
     */
    private static final int                CLIENT_AUTH_ERROR       = 1005;


    // Expose these headers for reading and writing to/from subclass.
    protected static final String HDR_SERVICE_UUID = "x-amzn-svc-uuid";
    /**
     * Header names shared by writeConnectionHeaders and readIncomingHeaders; the client writes
     * each one only when its value is non-null, and the server reads them back from the parsed map
     * under the same keys.
     */
    private static final String             HDR_VERSION             = "x-amzn-svc-version";
    private static final String             HDR_PROTOCOL            = "x-amzn-protocol";
    private static final String             HDR_DEVICE_NAME         = "x-amzn-dev-name";
    protected static final String             HDR_DEVICE_UUID         = "x-amzn-dev-uuid";
    private static final String             HDR_DEVICE_VERSION      = "x-amzn-dev-version";
    private static final String             HDR_DEVICE_TYPE         = "x-amzn-dev-type";
    private static final String             HDR_APP                 = "x-amzn-cli-app-id";
    protected static final String             HDR_CHANNEL             = "x-amzn-channel";
            /**
             * Public-key headers; the client sends them only when both keys are non-blank, and a
             * server side transport adopts them only when both arrive.
             */
            static final String             HDR_LOCAL_PUBKEY        = "x-amzn-loc-pub-key";
            static final String             HDR_REMOTE_PUBKEY       = "x-amzn-rem-pub-key";
    private static final String             HDR_ASSOCIATED_TRANSPORT_ID
                                                                    = "x-amzn-assoc-trans-id";
    /**
     * Sent back by the server in its response headers with the connection info of the associated
     * transport it created; the client hands it to the transport manager to get the matching route
     * transport.
     */
    protected static final String           HDR_ASSOCIATED_TRANSPORT_PORT
                                                                    = "x-amzn-assoc-trans-port";
    private static final String             HDR_DIRECT_APP_CONN     = "x-amzn-app-conn";
    /**
     * Response header with direct application connection info; the client reads it only when
     * directAppConn is set.
     */
    protected static final String           HDR_DIRECT_APP_CONN_INFO = "x-amzn-app-conn-info";
    protected static final String           HDR_CONNECTION_ID       = "x-amzn-connection-id";
    protected static final String           HDR_CONNECTION_VERSION  = "x-amzn-connection-version";
    protected static final String           HDR_CONNECTION_METADATA = "x-amzn-connection-metadata";
    protected static final String           HDR_SERVICE_HASH        = "x-amzn-svc-hash";
    protected static final String           HDR_ACCOUNT_HINT        = "x-amzn-account-hint";
    protected static final String           HDR_AMAZON_DEV_TYPE     = "x-amzn-amzn-dev-type";
    /**
     * Asks the server to set a socket read timeout; sent only when serverReadTimeout is not -1.
     */
    private static final String             HDR_SERVER_READ_TIMEOUT = "x-amzn-ser-read-timeout";

    /**
     * Shared source for the random connection id made in the constructor.
     */
    private static Random random = new Random();

    /**
     * Set once open() completes the handshake; isOpen needs both this and an open delegate, so
     * reads fail with NOT_OPEN until then.
     */
    protected AtomicBoolean             opened = new AtomicBoolean();
    //Used to determine if I need to read the HTTP status code/headers on first read, or the HTTP request
    // headers on first write.
    protected boolean                   isClient;
    // True until the response line has been written on the server side.
    protected boolean                   responseUnwritten;
    /**
     * True until the read-side header step runs: the client parses the response status then, and
     * the server clears it after reading the request.
     */
    protected boolean                   firstRead;
    /**
     * Used both ways: on the client it holds headers parsed from the response, on the server it
     * holds headers to send back, added through putResponseHeader.
     */
    protected Map<String, String>       responseHeaders;
    // Description of the requested service. On the server side it is filled from the request headers.
    protected DiscoveredService         serviceDescription;
    /**
     * Local device on the client, whose fields go into the request; on the server it is
     * overwritten with the caller's uuid, name, type and version.
     */
    protected Device device;
    protected Device                    remoteDevice;
    protected String                    appId;
    protected String                    localPubKey;
    protected String                    remotePubKey;
    protected String                    associatedTransId;
    protected String                    directAppConnInfo;
    protected String                    protocolName;
    /**
     * Built lazily by getProtocol; the server sets it directly when the request names a protocol,
     * and copyFrom resets it.
     */
    protected TProtocol                  protocolHandler;
    /**
     * Random id on the client, replaced by the request's value on the server; used only in headers
     * and log lines.
     */
    protected String                    connectionId;
    protected String                    channel;
    protected String                    connectionMetadata;
    protected String                    serviceHash;
    /**
     * Version of the connection info; on the server a non-numeric value clears the service hash,
     * metadata, account hint and device type taken from the same request.
     */
    protected int                       connectionVersion;
    protected String                    accountHint;
    protected String                    deviceType;
    /**
     * -1 means no read timeout is requested from the server.
     */
    private int                         serverReadTimeout = -1;
    /**
     * Extra open attempts openDelegate makes after a failure; 0 gives a single attempt.
     */
    private int                         maxRetries = 0;

    /**
     * Guards writeBuffer and writeBufferLen in write and flushWriteBuffer.
     */
    private final Object          writeLock = new Object();

    /**
     * On the client it requests a direct application connection and enables reading its info back;
     * on the server it is set from the request header.
     */
    protected boolean                   directAppConn;


    /**
     * Separate from isClient: it gates adopting channel and keys from the request, reusing a
     * copied validation result, copyFrom, and whether the constructor creates an auth token.
     */
    protected boolean                   serverSide;
    /**
     * Request text built by writeConnectionHeaders and sent by writeHeaders.
     */
    protected StringBuilder             headerBuilder;
    /**
     * -1 until set; writeResponseHeaders turns -1 into 200, and on the client it holds the parsed
     * status.
     */
    protected int                       responseCode;
    protected ConnectionListener        listener;

    /**
     * Second transport tied to this connection: the client gets it from the response port header,
     * the server creates it from the request's id; open() opens it on the client and close()
     * closes it.
     */
    protected TTransport                 associatedTransport;
    /**
     * Outgoing bytes gathered until 1470 would be exceeded; writeBufferLen counts the used prefix.
     */
    protected byte[]                    writeBuffer;
    protected int writeBufferLen;

    /**
     * Optional; when null the server counts the token check as 200.
     */
    protected TokenValidator            tokenValidator;

    protected int                       validatedResult; //Stores the return code from validateHeaders to this member for later use.

    // Device assembled from the connection information, built on first request.
    protected Device assembledDevice;

    /**
     * Authentication token obtained from the auth module or read from the request headers.
     */
    protected Object authToken;

    /**
     * @param client The delegate transport
     * @param service The ServiceDescription of the desired service.
     * @param dev The local device
     * @param isClient boolean
     * @param tokenValidator the token validator
     * @param listener listener for notifications
     * @param channel Channel name
     * @param protocolName The name of the protocol the client may support
     * @param serverSide true for server side transports
     */
    public WhisperLinkTransport(
            TTransport client,
            DiscoveredService service,
            Device dev,
            boolean isClient,
            TokenValidator tokenValidator,
            ConnectionListener listener,
            String channel,
            String protocolName,
            boolean serverSide) {
        // Delegates with no association id or remote device, null service hash, metadata, account
        // hint and device type, and connection version 0.
        this(client,
                null ,
                service,
                dev,
                null ,
                isClient,
                tokenValidator,
                listener,
                channel,
                protocolName,
                serverSide,
                null,
                0,
                null,
                null,
                null);
    }

    /**
     * Server side constructor.
     *
     * @param client The sub-transport to continue on with.
     */
    public WhisperLinkTransport(
            TTransport client,
            TokenValidator tokenValidator,
            String channel,
            boolean serverSide
    ) {
        // Server form: not a client and with no listener, service or device, so the main
        // constructor supplies empty placeholders that readIncomingHeaders fills in.
        this(client,
                null /* associatedTransId */,
                null /* service */,
                null /* device*/,
                null /* remoteDevice */,
                false,
                tokenValidator,
                null,
                channel,
                null, // TProtocol is set after the headers is read.
                serverSide,
                null,
                0,
                null,
                null,
                null);
    }

    /**
     * Client form carrying connection info: isClient is true, serverSide false, and there is no
     * token validator or listener, so the constructor may create an auth token toward
     * remoteDevice.
     */
    public WhisperLinkTransport(
            TTransport client,
            String associationId,
            DiscoveredService service,
            Device dev,
            Device remoteDevice,
            String channel,
            String protocolName,
            String serviceHash,
            int connectionVersion,
            String connectionMetadata,
            String accountHint,
            String deviceType)
    {
        this(
            client,
            associationId,
            service,
            dev,
            remoteDevice,
            true,
            null,
            null,
            channel,
            protocolName,
            false,
            serviceHash,
            connectionVersion,
            connectionMetadata,
            accountHint,
            deviceType);
    }


    /**
     * @param client The delegate transport
     * @param associationId id of the associated transport, or null
     * @param service The ServiceDescription of the desired service.
     * @param dev The local device
     * @param remoteDevice The remote device
     * @param isClient boolean
     * @param tokenValidator the token validator
     * @param listener listener for notifications
     * @param channel Channel name
     * @param protocolName The name of the protocol the client may support
     * @param serverSide true for server side transports
     */
    public WhisperLinkTransport(
            TTransport client,
            String associationId,
            DiscoveredService service,
            Device dev,
            Device remoteDevice,
            boolean isClient,
            TokenValidator tokenValidator,
            ConnectionListener listener,
            String channel,
            String protocolName,
            boolean serverSide,
            String serviceHash,
            int connectionVersion,
            String connectionMetadata,
            String accountHint,
            String deviceType)

    {
        super(client);
        this.associatedTransId = associationId;
        this.serviceDescription = service;
        // A null service becomes an empty description with version -1, so serviceDescription is
        // never null; readIncomingHeaders and copyFrom later set its sid.
        if (service == null) {
            this.serviceDescription = new DiscoveredService(null,null, 0, 0, 0, (short) -1);
        }
        this.protocolName = protocolName;
        this.protocolHandler = null; // created lazily
        this.device = dev;
        // A null device becomes a fresh Device so the server side can fill in the caller's fields
        // without null checks.
        if (dev == null) {
            this.device = new Device();
        }
        // Only clients send an app id; on the server appId comes from the request.
        if (isClient) {
            this.appId = PlatformManager.peekInstance().getAppId();
        }
        this.remoteDevice = remoteDevice;
        this.delegate = client;
        this.isClient = isClient;
        this.tokenValidator = tokenValidator;
        this.listener = listener;
        this.channel = channel;
        // Both one-shot flags start true: the first read parses the response on a client, and the
        // first write or flush sends the status line on a server.
        this.firstRead = true;
        this.responseUnwritten = true;
        this.responseHeaders = null;
        this.headerBuilder = null;
        this.opened.set(false);

        //default responseCode.
        this.responseCode = -1;
        this.serverSide = serverSide;

        // Writes are buffered up to 1470 bytes.
        this.writeBuffer = new byte[1470];
        this.writeBufferLen = 0;

        // nextInt(8192) yields 0 to 8191, so the id is a decimal string such as 4097; the server
        // replaces it with the request's id.
        this.connectionId = Integer.toString(random.nextInt(8192));
        this.serviceHash = serviceHash;
        this.connectionVersion = connectionVersion;
        this.connectionMetadata = connectionMetadata;
        this.accountHint = accountHint;
        this.deviceType = deviceType;

        // Stays 0 until validateHeaders or copyFrom sets it.
        this.validatedResult = 0;
        this.assembledDevice = null;

        // Only non-server transports ask the auth module for a token toward remoteDevice; a
        // failure is logged and leaves authToken null, so the request then carries no auth
        // headers.
        if (!serverSide && PlatformManager.peekInstance().hasModule(AuthFeature.class)) {
            AuthFeature module = PlatformManager.peekInstance().getModule(AuthFeature.class);
            try {
                this.authToken = module.createAuthToken(remoteDevice, this.serviceDescription, client);
            } catch (TTransportException e) {
                //Ignore
                Logger.error(TAG, "Error getting authToken", e);
            }
        }
        Logger.debug(TAG, "Created TWhisperLinkTransport.  Token?" + Boolean.toString(this.authToken != null));
    }

    // convert TWhisperLinkTransport info into a device
    private void assembleDevice() {

        // Needs a uuid, which on the server is set once readIncomingHeaders succeeds; without one
        // this throws IllegalStateException.
        if(this.device.getUuid() == null) {
            throw new IllegalStateException("Cannot assemble device with a null UUID");

        } else {
            // Assigned before the early return below, so getDevice caches even a device built
            // without routes or type.
            assembledDevice = new Device();
            assembledDevice.setUuid(this.device.getUuid());

            assembledDevice.setAccountHint(this.accountHint);
            assembledDevice.setFriendlyName(this.device.getFriendlyName());
            assembledDevice.setVersion(this.device.getVersion());

            // A blank service hash, including one cleared after a bad connection version, stops
            // here with only uuid, account hint, name and version set.
            if(StringUtils.isBlank(this.serviceHash)) {
                // the caller did not send the connection information
                Logger.debug(TAG, "Connection from an older device. Cannot assemble device from header");
                return;
            }

            // Routes are set only when a transport is registered for the channel; the map is keyed
            // by channel and stays empty when parseRoute returns null.
            ExternalTransport sourceTransport = PlatformManager.peekInstance().getChannel(this.channel);
            if (sourceTransport != null) {
                Address address = sourceTransport.parseRoute(this.connectionMetadata, this.delegate);

                Map<String,Address> addrMap = new HashMap<>();
                if (address != null) {
                    addrMap.put(this.channel, address);
                }
                assembledDevice.setRoutes(addrMap);
            }

            // The numeric device type comes from device, while the string device type read from
            // the headers goes into an attribute.
            assembledDevice.setDeviceType(this.getDeviceType());

        //put amzn device type into amzn-dev-type
            Devices.setAttribute(assembledDevice, "dev.amazon.device.type", this.deviceType);
        }
    }

    /**
     * Runs the one-time read-side step before any data is returned; read, readAll, getResponseCode
     * and a client's open() all go through it.
     */
    private void ensureFirstRead() throws TTransportException
    {
        if (!isOpen()) {
            // 1: transport not open
            throw new TTransportException(TTransportException.NOT_OPEN);
        }
        if (firstRead) {
            // Cleared before parsing, so a failed parse is not retried and later reads go straight
            // to the delegate.
            firstRead = false;
            if (isClient) {
                // I am a client.  I need to pull the HTTP response back the server.
                responseHeaders = new HashMap<String, String>();
                responseCode = parseResponseStatus(responseHeaders);
                Logger.debug(TAG, "First read of Client. Resp=" + responseCode
                        + ", remote?" + (delegate instanceof TSocket));
                // Any status other than 200 becomes a WptException through errorForStatus; for
                // example 503 gives code 1002.
                if (responseCode != HTTP_OK) {
                    throw errorForStatus(responseCode);
                }
                // The associated transport is looked up only if this side asked for one and the
                // server returned non-blank connection info for it.
                if (associatedTransId!= null) {
                    String associatedTransportInfo = responseHeaders.get(HDR_ASSOCIATED_TRANSPORT_PORT);
                    if (!StringUtils.isBlank(associatedTransportInfo)) {
                        associatedTransport = TransportManager.getInstance().getRouteTransport(associatedTransId, associatedTransportInfo);
                        Logger.info(TAG, "Response associated transport info :" + associatedTransportInfo + ". Associated transport :" + associatedTransport);
                    }
                }
                // Direct connection info is kept only when this side requested it and the header
                // is non-blank.
                if (directAppConn) {
                    String directAppConnInfo = responseHeaders.get(HDR_DIRECT_APP_CONN_INFO);
                    if (!StringUtils.isBlank(directAppConnInfo)) {
                        this.directAppConnInfo = directAppConnInfo;
                        Logger.info(TAG, "Response got for the direct application connection: " + directAppConnInfo);
                    }
                }
            }
        }
    }

    private void writeConnectionHeaders()
    {
        // Builds the request line ending in HTTP/1.0 and CRLF, then one name:value CRLF line per
        // non-null value, then a blank CRLF line that closes the block.
        headerBuilder = new StringBuilder();

        headerBuilder.append(REQUEST_TYPE);
        headerBuilder.append(HTTP_PREAMBLE + HTTP_VERSION);
        headerBuilder.append(HTTP_NEWLINE);

        appendHeader(headerBuilder, HDR_DEVICE_UUID, this.device.getUuid());
        appendHeader(headerBuilder, HDR_DEVICE_NAME, this.device.getFriendlyName());
        // Device type and version are always sent, converted with String.valueOf.
        appendHeader(headerBuilder, HDR_DEVICE_TYPE, String.valueOf(this.device.getDeviceType()));
        appendHeader(headerBuilder, HDR_DEVICE_VERSION, String.valueOf(this.device.getVersion()));
        appendHeader(headerBuilder, HDR_APP, this.appId);

        appendHeader(headerBuilder, HDR_SERVICE_UUID, this.serviceDescription.getSid());
        appendHeader(headerBuilder, HDR_VERSION, Short.toString(this.serviceDescription.getVersion()));

        // Append protocol only if set and not the default protocol.
        if (this.protocolName != null && !"bp".equals(this.protocolName)) {
            appendHeader(headerBuilder, HDR_PROTOCOL, this.protocolName);
        }

        // Headers supplied by the auth module for the token.
        if (this.authToken != null && PlatformManager.peekInstance().hasModule(AuthFeature.class)) {
            // Auth headers are appended as returned, without the CRLF check appendHeader applies,
            // so they must already be complete header lines.
            String extraHeaders = PlatformManager.peekInstance().getModule(AuthFeature.class)
                    .getAuthHeaders(this.authToken);
            Logger.debug(TAG, "Extra Headers appended");
            headerBuilder.append(extraHeaders);
        }

        if (!StringUtils.isBlank(localPubKey) && !StringUtils.isBlank(remotePubKey)) {
            appendHeader(headerBuilder, HDR_LOCAL_PUBKEY, this.localPubKey);
            appendHeader(headerBuilder, HDR_REMOTE_PUBKEY, this.remotePubKey);
        }

        if (this.channel != null) {
            appendHeader(headerBuilder, HDR_CHANNEL, this.channel);
        }

        // The server uses this id to set up the associated transport.
        if (this.associatedTransId != null) {
            appendHeader(headerBuilder, HDR_ASSOCIATED_TRANSPORT_ID, this.associatedTransId);
        }

        // Connection info headers; null ones are skipped by appendHeader, and the server drops
        // several of them when the version is not numeric.
        appendHeader(headerBuilder, HDR_CONNECTION_ID, this.connectionId);
        appendHeader(headerBuilder, HDR_CONNECTION_VERSION, String.valueOf(this.connectionVersion));
        appendHeader(headerBuilder, HDR_CONNECTION_METADATA, this.connectionMetadata);
        appendHeader(headerBuilder, HDR_SERVICE_HASH, this.serviceHash);
        appendHeader(headerBuilder, HDR_ACCOUNT_HINT, this.accountHint);
        appendHeader(headerBuilder, HDR_AMAZON_DEV_TYPE, this.deviceType);

        if (this.directAppConn) {
            appendHeader(headerBuilder, HDR_DIRECT_APP_CONN, new Boolean(this.directAppConn).toString());
        }

        if (this.serverReadTimeout != -1) {
            appendHeader(headerBuilder, HDR_SERVER_READ_TIMEOUT, Integer.toString(this.serverReadTimeout));
        }

        Logger.info(TAG, String.format("Initiating connection to Service: %s Connection Id: %s Channel: %s on Device: %s",
                this.serviceDescription.getSid(), this.connectionId, this.channel,
                (this.remoteDevice == null) ? "null" : this.remoteDevice.getUuid()));
        // The empty line ends the header block for the server's parser.
        headerBuilder.append(HTTP_NEWLINE);
    }

    /**
     * Reads the client's view of the response as one string, which parseResponseStatus treats as
     * the status line followed by the headers.
     */
    private String readHeaderLine()
            throws TException
    {
        return DeviceUtils.responseChannel(this.delegate).readString();
    }

    /**
     * Sends the buffered prefix and starts a fresh buffer; an empty buffer writes nothing.
     */
    private void flushWriteBuffer() throws TTransportException
    {
        //There is no transaction control on the transport, so I'll
        // allow only one write operation at a time.
        synchronized (this.writeLock) {
            if (this.writeBufferLen <= 0) {
                return;
            }
            // If the delegate write throws, the buffered bytes and their length are kept.
            this.delegate.write(this.writeBuffer, 0, this.writeBufferLen);
            this.writeBuffer = new byte[1470];
            this.writeBufferLen = 0;
        }
    }

    /**
     * Returns the status code and fills headers. Malformed status text yields 400 instead of
     * throwing, while read failures and a missing CRLF after the status text go out through
     * sneakyThrow, since the method declares no checked exceptions.
     */
    private int parseResponseStatus(Map<String, String> headers)
    {
        try {
            int index;
            String responeText;
            // A HeaderByteException is logged with its first byte and wrapped; WptException and
            // TTransportException pass through unchanged, and other TException kinds are wrapped.
            try {
                responeText = readHeaderLine();
            } catch (HeaderByteException e) {
                Logger.error(TAG, "Failed reading response header in HTTP. First byte: " + (int)e.headerByte);
                throw new TTransportException(e);
            } catch (WptException e) {
                throw e;
            } catch (TTransportException e) {
                throw e;
            } catch (TException e) {
                throw new TTransportException(e);
            }

            if (!responeText.startsWith(HTTP_PREAMBLE)) {
                return HTTP_FAIL;
            }
            // Example: for HTTP/1.0 200 OK the search starts after HTTP/ and finds the space at
            // offset 8, so the code starts at offset 9.
            index = responeText.indexOf(' ', HTTP_PREAMBLE.length());
            if (index == -1) {
                return HTTP_FAIL;
            }
            int startCodeIndex  = index + 1;
            int code            = HTTP_FAIL;
            int spaceIndex = index + 1;
            // The code runs up to the next space, CR or LF; in the example the space at offset 12
            // ends it and 200 is parsed. With no such character the code stays 400.
            for (; spaceIndex < responeText.length(); ++spaceIndex) {
                char c = responeText.charAt(spaceIndex);
                if (c == ' ' || c == '\r' || c == '\n') {
                    try {
                        int parsed = Integer.parseInt(responeText.substring(startCodeIndex, spaceIndex));
                        // A parsed -1 is only logged and leaves the code at 400.
                        if (parsed == -1) {
                            Logger.error(TAG, "Invalid response code in response header.");
                        }
                        else
                            code = parsed;
                    }  catch (NumberFormatException e) {
                        Logger.error(TAG, "Failed to parse int!! :" + responeText.substring(startCodeIndex, spaceIndex));
                        return HTTP_FAIL;
                    }
                    break;
                }
            }
            // Headers start two characters past the first CRLF after the status text; in the
            // example the CRLF at offset 15 puts the start at 17.
            index = responeText.indexOf(HTTP_NEWLINE, index);
            if (index == -1) {
                throw new WptException(604, "Invalid header format.");
            }
            index += 2;
            parseHeaders(headers, index, responeText);
            return code;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A null name or the default name bp gives the default protocol; any other name is looked up
     * through DeviceUtils.
     */
    private TProtocol getProtocolHandler(final TTransport transport)
    {
        TProtocol p;
        if (this.protocolName == null || "bp".equals(this.protocolName)) {
            p = DeviceUtils.getDefaultProtocol(transport);
        } else {
            p = DeviceUtils.getProtocol(this.protocolName, transport);
        }
        return p;
    }

    /**
     * Throws TTransportException when DeviceUtils says the service's security setting requires
     * encryption; verifyService on the client and verifyServiceRoute on the server both call it.
     */
    private void checkEncryption(DiscoveredService svc) throws TTransportException
    {
        if (DeviceUtils.requiresEncryption(svc.getSecurity())) {
            throw new TTransportException("Cannot allow service requiring encryption over unsecure port.  Service:" + svc.getSid() );
        }
    }

    /**
     * True only for an AuthFeatureTransport delegate that reports supporting authentication;
     * copyFrom uses it to decide on an internal route token.
     */
    protected static boolean isAuthenticationTransport(TTransport delegate) {
        Logger.debug(TAG, "isAuthenticationFeatureTransport - transport:" + delegate);
        if (delegate instanceof AuthFeatureTransport && ((AuthFeatureTransport)delegate).supportsAuthentication())
            return true;
        return false;
    }



    /**
     * Maps a non-200 status to a WptException code and message; an unlisted status such as 200 or
     * 502 gives code -1 with a generic message, and 506 and 507 both give 1013.
     */
    public static WptException errorForStatus(int status)
    {
        int code = -1;
        String message = "Unknown error returned from server";
        switch (status) {
            case HTTP_FAIL:
                code = 650;
                message = "Sever unable to parse connection request";
                break;
            case HTTP_NOT_IMPLEMENTED:
                code = 605;
                message = "Server unable to use specified connection protocols";
                break;
            case HTTP_SERVER_BUSY:
                code = 1002;
                message = "Server busy. Doesn't accept new connections";
                break;
            case HTTP_CORE_BUSY:
                code = 1001;
                message = "WP Core busy. Doesn't accept new connections";
                break;
            case 404:
                code = 1003;
                message = "Remote service can't be found or started.";
                break;
            case HTTP_SERVER_INTERNAL:
                code = 1004;
                message = "Remote service internal error";
                break;
            case HTTP_FAIL_UNAUTHORIZED:
                code = CLIENT_AUTH_ERROR;
                message = "Remote device authentication error";
                break;
            case HTTP_NO_CALLER_DEVICE:
                code = 1008;
                message = "Caller device can't be found on remote device";
                break;
            case 506:
            case 507:
                code = 1013;
                message = "Failed to get direct application connection";
                break;
        }
        return new WptException(code, message);
    }

    /**
     * Server handshake: read the request, validate it and its token, check the service route, then
     * adopt the caller's identity, protocol, association and, on server side transports, channel
     * and keys. Each failure sets a status and writes the response before throwing, so the client
     * reads a code such as 400, 401 or 501.
     */
    protected void readIncomingHeaders()
            throws TException
    {
        HashMap<String, String> headers = new HashMap<String, String>(10);
        String requestText;
        try {
            requestText = readHeaderFromTransport();
            // Cleared so a later ensureFirstRead on the server does only the open check.
            this.firstRead = false;
        } catch (HeaderByteException e) {
            //Likely the connection attempt failed.  Send 400 error.
            this.responseCode = HTTP_FAIL;
            writeResponseHeaders();
            throw new TTransportException(e);
        } catch (TTransportException e) {
            // Type 5 is reported as WptException 699; other transport errors are wrapped without
            // writing any response.
            if (e.getType() == 5) {
                // If the client sent some data and immediately closed the socket, it's useful to provide
                // a more meaningful error message.
                throw new WptException(699,
                        "Remote side has terminated connection prematurely");
            } else {
                throw new TTransportException(e);
            }
        } catch (TException e) {
            throw new TTransportException(e);
        }

        String serviceId = null;
        String deviceName = null;
        String dev = null;
        String devType = null;
        String devVersion = null;
        // Without the request line prefix every value below stays null and the request is refused
        // with 400 and WptException 650.
        int index = requestText.indexOf(REQUEST_TYPE);
        String loc = null;
        String rem = null;

        String protocol = null;
        String associatedTransportId = null;
        String chan = null;
        String dac = null;
        String connVersionStr = null;
        String serverReadTimeoutStr = null;

        if(index != -1) {
            index = index + REQUEST_TYPE.length();

            // The first CRLF after the prefix ends the request line; the headers start two
            // characters later.
            int headerStart = requestText.indexOf(HTTP_NEWLINE, index);
            if (headerStart == -1) {
                throw new WptException(604, "Invalid header format.");
            } else {
                headerStart += 2;
                parseHeaders(headers, headerStart, requestText);
                // Read first so that it can be logged.
                this.connectionId = headers.get(HDR_CONNECTION_ID);
                Logger.info(TAG, String.format("Incoming connection from Device: %s to Service: %s  " +
                                "Connection Id: %s Channel: %s", headers.get(HDR_DEVICE_UUID), headers.get(HDR_SERVICE_UUID),
                        this.connectionId, headers.get(HDR_CHANNEL)));
                try {
                    // Validation failures are answered with 401; the result, such as the auth
                    // module's code, is kept in validatedResult for transports that copy from this
                    // one.
                    this.validatedResult = validateHeaders(headers);
                } catch (Exception e) {
                    Logger.warning(TAG, "Exception validating headers:", e);
                    responseCode = HTTP_FAIL_UNAUTHORIZED;
                    writeResponseHeaders();
                    throw e;
                }

                serviceId = headers.get(HDR_SERVICE_UUID);
                deviceName = headers.get(HDR_DEVICE_NAME);
                dev = headers.get(HDR_DEVICE_UUID);
                devType = headers.get(HDR_DEVICE_TYPE);
                devVersion = headers.get(HDR_DEVICE_VERSION);
                appId = headers.get(HDR_APP);
                chan = headers.get(HDR_CHANNEL);
                loc = headers.get(HDR_LOCAL_PUBKEY);
                rem = headers.get(HDR_REMOTE_PUBKEY);
                protocol = headers.get(HDR_PROTOCOL);
                associatedTransportId = headers.get(HDR_ASSOCIATED_TRANSPORT_ID);
                this.serviceHash = headers.get(HDR_SERVICE_HASH);
                this.connectionMetadata = headers.get(HDR_CONNECTION_METADATA);
                this.accountHint = headers.get(HDR_ACCOUNT_HINT);
                this.deviceType = headers.get(HDR_AMAZON_DEV_TYPE);
                dac = headers.get(HDR_DIRECT_APP_CONN);
                connVersionStr = headers.get(HDR_CONNECTION_VERSION);
                serverReadTimeoutStr = headers.get(HDR_SERVER_READ_TIMEOUT);

                // A version that does not parse discards the connection info fields read from the
                // same request, which also keeps assembleDevice from adding routes.
                if (connVersionStr != null) {
                    try {
                        this.connectionVersion = Integer.valueOf(connVersionStr);
                    } catch (NumberFormatException e) {
                        Logger.error(TAG, "Could not parse Connection Info Version. " +
                                "Info from this connection will not be used :" + e.getMessage());
                        this.serviceHash = null;
                        this.connectionMetadata = null;
                        this.accountHint = null;
                        this.deviceType = null;
                    }
                }

                // The timeout is applied only by a non-client transport over a TSocket, with -1
                // meaning none; a non-numeric value is logged and ignored.
                if (serverReadTimeoutStr != null) {
                    try {
                        int serverReadTimeout = Integer.valueOf(serverReadTimeoutStr);
                        if (!this.isClient
                                && serverReadTimeout != -1
                                && delegate instanceof TSocket) {
                            Logger.info(TAG, "Setting the read timeout on server: " + serverReadTimeout);
                            ((TSocket)delegate).setSocketTimeout(serverReadTimeout);
                        }
                    } catch (NumberFormatException e) {
                            Logger.warning(TAG, "Ignoring invalid serverReadTimeoutStr="
                            + serverReadTimeoutStr);
                    }
                }
            }
        }

        // Service id, device name, device uuid and device type are required here; name and type
        // are not checked by validateHeaders.
        if (serviceId == null || deviceName == null || dev == null || devType == null ) {
            this.responseCode = HTTP_FAIL;
            writeResponseHeaders();
            throw new WptException(650, String.format("Bad request for Connection Id: %s", this.connectionId));
        }

        Logger.info(TAG, "Connection accepted for: sid: " + serviceId
                    + " UUID: " + dev
                    + " APPID: " + appId
                    + " Device Type: " + devType
                    + " Connection Id: " + this.connectionId
                    + " Channel: " + chan);

        // Without a token validator the check counts as 200.
        int tokenValidationResult = HTTP_OK;
        if (this.tokenValidator != null) {
            tokenValidationResult = this.tokenValidator
                    .validate(serviceId, dev, deviceName, devType);

        }
        // The route is checked only after a 200 from the validator; its failures answer 401, while
        // a non-200 validator result answers 400 below.
        if (tokenValidationResult == HTTP_OK) {
            try {
                verifyServiceRoute(serviceId, dev);
            } catch (Exception e) {
                this.responseCode = HTTP_FAIL_UNAUTHORIZED;
                writeResponseHeaders();
                throw e;
            }
        }
        if (tokenValidationResult != HTTP_OK) {
            this.responseCode = HTTP_FAIL;
            writeResponseHeaders();
            throw new TTransportException(String.format("Request failed: %d for Connection Id: %s",
                    tokenValidationResult, this.connectionId ));
        }

        // Success code; the status line itself goes out on the first write or flush.
        this.responseCode = HTTP_OK;

        this.serviceDescription.setSid(serviceId);
        this.device.setUuid(dev);
        this.device.setFriendlyName(deviceName);

        // Type and version must be decimal integers; otherwise Integer.parseInt throws
        // NumberFormatException after the 200 code has been set.
        if (devType != null) {
            device.setDeviceType(Integer.parseInt(devType));
        }
        if (devVersion != null) {
            device.setVersion(Integer.parseInt(devVersion));
        }

        this.associatedTransId = associatedTransportId;
        // if client used associated transport port transport, we connect to that port (callee side)
        if (this.associatedTransId != null) {
            // The port info goes into the response headers only when the manager returns non-blank
            // connection info, which the client then uses to find the matching transport.
            TransportManager.TransportResult tr = TransportManager.getInstance().createClientTransport(associatedTransportId);
            this.associatedTransport = tr.transport;
            Logger.info(TAG, "Associated transport requested :" + associatedTransportId + ". Associated transport :" + associatedTransport + ": string :" + tr.connectionInfo);
            if (!StringUtils.isBlank(tr.connectionInfo)) {
                //associatedTransportPort has to be returned to the caller only if it was successfully opened here at the callee side
                putResponseHeader(HDR_ASSOCIATED_TRANSPORT_PORT, tr.connectionInfo);
            }
        }

        // A named protocol must resolve to a handler built over this transport; a null handler
        // answers 501 and throws WptException 605.
        if (protocol != null) {
            this.protocolName = protocol;
            this.protocolHandler = DeviceUtils.getProtocol(protocol, this);
            if (this.protocolHandler == null) {
                this.responseCode = HTTP_NOT_IMPLEMENTED;
                writeResponseHeaders();
                throw new WptException(605,
                        "Unsupported Protocol: " + this.protocolName);
            }
        }

        // Server side transports take the channel and keys from the request.
        if (this.serverSide) {
            if (!StringUtils.isBlank(chan)) {
                this.channel = chan;
            }
            // Keys are taken only as a pair, matching how the client sends them.
            if (!StringUtils.isBlank(loc) && !StringUtils.isBlank(rem)) {
                this.localPubKey = loc;
                this.remotePubKey = rem;
            }
        }

        // The caller may ask for a direct application connection.
        if (dac != null) {
            // Any value other than true, ignoring case, turns directAppConn off.
            this.setDirectAppConn(Boolean.parseBoolean(dac));
        }
    }

    /**
     * Checks the required ids and the version, may adopt the request channel, then runs the auth
     * module's token check; the result is 0 when no auth module is present.
     */
    protected int validateHeaders(HashMap<String, String> headers)
            throws WptException
    {

        int result = 0;
        String svcSid = headers.get(HDR_SERVICE_UUID);
        // A missing service id throws 602, a missing device uuid 603, and a version that is not a
        // short throws 601; for example 40000 is out of range for a short.
        if (svcSid == null) {
            throw new WptException(602,
                    "Invalid ServiceID in header");
        }
        String devUuid = headers.get(HDR_DEVICE_UUID);
        if (devUuid == null) {
            throw new WptException(603, "Invalid Device UUID in header");
        }

        if (headers.containsKey(HDR_VERSION)) {
            String svrVersion = headers.get(HDR_VERSION);
            try {
                // Only checks that the version is a valid short.
                Short.valueOf(svrVersion);
            } catch (NumberFormatException e) {
                throw new WptException(601, "Invalid version in header");
            }
        }
        String channel = headers.get(HDR_CHANNEL);
        // On server side transports the request's channel replaces this.channel before the token
        // check, so checkToken sees the caller's channel.
        if(!StringUtils.isBlank(channel)) {
            if(this.serverSide) {
                this.channel = channel;
            }
        }

        Logger.debug(TAG, "validateHeaders channel:" + this.channel
                    + ";delegate:" + this.delegate);
        if (PlatformManager.peekInstance().hasModule(AuthFeature.class)) {
            // A server side transport that already holds a token, as after copyFrom, skips the
            // check and reuses validatedResult. Otherwise the token from the headers is checked,
            // falling back to this transport's own, and a header token replaces authToken once
            // validateToken accepts it.
            if (this.authToken == null || !this.serverSide) {
                AuthFeature module = PlatformManager.peekInstance().getModule(AuthFeature.class);
                Object headerToken = module.readAuthToken(headers);
                AuthFeatureTransport.TokenValidationResult r;
                r = module.checkToken(this.delegate,
                        (headerToken != null) ? headerToken : this.authToken,
                        this.channel, headers);
                validateToken(r);
                if (headerToken != null) {
                    this.authToken = headerToken;
                }
                result = r.code;
            } else {
                result = this.validatedResult;
            }
        }
        return result;
    }

    @Override
    public int read(byte[] buf, int off, int len)
            throws TTransportException
    {
        // Parses the client's response status before the first payload bytes are returned; throws
        // NOT_OPEN if open() has not completed.
        ensureFirstRead();
        return delegate.read(buf, off, len);
    }

    public /* nullable */ String getResponseHeader(String name) {
        // Null until the client has read the response or a server has added a response header.
        if (responseHeaders == null)
            return null;
        return responseHeaders.get(name);
    }

    @Override
    public void close()
    {
        // Does nothing unless the handshake completed and the delegate is open. A
        // TTransportException from flush is only logged, and the finally block closes the
        // associated transport and the delegate even if flush throws something else.
        if (isOpen()) {
            try {
                try{
                    flush();
                } catch (TTransportException t) {
                    Logger.error(TAG, "Exception when flushing", t);
                }
            } finally {
                if (associatedTransport != null) {
                    associatedTransport.close();
                }
                delegate.close();
            }

            Logger.info(TAG, String.format("Closing connection for Service: %s on Device %s isClient: %s Connection Id: %s Channel: %s",
                        this.serviceDescription.getSid(), (this.remoteDevice == null)? "null" : this.remoteDevice.getUuid(),
                        this.isClient, this.connectionId, this.channel));
        }
    }

    /**
     * Verifies that the service may be used over this transport.
     *
     * @param service The service being accessed.
     * @param context The remote device
     */
    protected void verifyService(DiscoveredService service, Device context) throws TTransportException
    {
        // Client-side check that writeHeaders runs before any header bytes are sent; the context
        // device is not used here.
        checkEncryption(service);
    }


    /**
     * Returns normally only for SUCCESS and otherwise throws through sneakyThrow. A null result
     * throws without writing a response; the five listed failure statuses write 401, or 505 for
     * UNKNOWN_DEVICE, before throwing, and any other non-success status throws without a response.
     */
    void validateToken(AuthFeatureTransport.TokenValidationResult r)
    {
        try {
            if (r == null) {
                Logger.recordMetric(null, "TOKEN_VALIDATION_RESULT_NULL", Logger.Metrics.MetricKind.COUNTER, 1.0);
                Logger.warning(TAG, "checkToken returned null result. Responding back with UNAUTHORIZED failure.");
                throw new TokenValidationException("checkToken returns null result");
            }

            if (!AuthFeatureTransport.TokenValidationStatus.SUCCESS.equals(r.status)) {
                boolean failedValidation = false;
                int errorResponseCode = HTTP_FAIL_UNAUTHORIZED;
                if (AuthFeatureTransport.TokenValidationStatus.INVALID_AUTHORIZATION_RECORD.equals(r.status)) {
                    failedValidation = true;
                    Logger.warning(TAG, "Request used invalid token. Responding back with UNAUTHORIZED failure.");
                } else if (AuthFeatureTransport.TokenValidationStatus.NO_AUTHORIZATION_RECORD.equals(r.status)) {
                    failedValidation = true;
                    Logger.warning(TAG, "Request expected local device to have a record, it did not. Responding back with UNAUTHORIZED failure.");
                } else if (AuthFeatureTransport.TokenValidationStatus.NOT_AUTHORIZED.equals(r.status)) {
                    failedValidation = true;
                    Logger.warning(TAG, "Requesting device access level too low. Responding back with UNAUTHORIZED failure.");
                } else if (AuthFeatureTransport.TokenValidationStatus.INVALID_NONCE.equals(r.status)) {
                    failedValidation = true;
                    Logger.warning(TAG, "Requesting device has invalid nonce. Responding back with UNAUTHORIZED failure.");
                }else if (AuthFeatureTransport.TokenValidationStatus.UNKNOWN_DEVICE.equals(r.status)) {
                    failedValidation = true;
                    errorResponseCode = HTTP_NO_CALLER_DEVICE;
                    Logger.warning(TAG, "Requesting device is not known. Responding back with HTTP_NO_CALLER_DEVICE failure.");
                }
                // The metric name ends with the status ordinal, for example
                // TOKEN_VALIDATION_RESULT_2 for the third constant, or null.
                Logger.recordMetric(null, "TOKEN_VALIDATION_RESULT_" + (r.status == null ? "null" : r.status.ordinal()),
                        Logger.Metrics.MetricKind.COUNTER, 1.0);
                if (failedValidation) {
                    this.responseCode = errorResponseCode;
                    writeResponseHeaders();
                }
                throw new TokenValidationException("Token invalid, error: " + (r.status == null ? "null" : r.status.ordinal()));
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies the header values read by another server side transport into this transport.
     */
    public void copyFrom(WhisperLinkTransport other) {

        // Only server side transports accept copied values; otherwise the call is logged and
        // nothing changes. The copied token and validatedResult later let validateHeaders skip a
        // second token check.
        if(this.serverSide) {
            this.serviceDescription.setSid(other.serviceDescription
                    .getSid());

            this.device.setUuid(other.device.getUuid());
            this.device.setFriendlyName(other.device.getFriendlyName());
            this.device.setDeviceType(other.device.getDeviceType());
            this.device.setVersion(other.device.getVersion());

            this.appId = other.appId;
            this.channel = other.channel;

            this.validatedResult = other.validatedResult;

            this.protocolName = other.protocolName;
            // Reset so getProtocol builds a handler over this transport instead of reusing the
            // other one's.
            this.protocolHandler = null;

            this.connectionId = other.connectionId;
            this.connectionVersion = other.connectionVersion;
            this.connectionMetadata = other.connectionMetadata;
            this.serviceHash = other.serviceHash;
            this.accountHint = other.accountHint;
            this.deviceType = other.deviceType;
            this.localPubKey = other.localPubKey;
            this.remotePubKey = other.remotePubKey;
            this.authToken = other.authToken;
            this.directAppConnInfo = other.directAppConnInfo;
            this.directAppConn = other.directAppConn;

            // On an authentication transport without a token, set up a token for the internal route.
            if (isAuthenticationTransport(this.delegate) && this.authToken == null) {
                DiscoveredService localSvc = null;
                try {
                    // A failed lookup is logged and treated like a missing description, which
                    // returns without a token.
                    localSvc = DeviceUtils.lookupDescription(
                            new DescriptionFilter(this.serviceDescription.getSid(), DeviceUtils.getLocalDevice(false)));
                } catch (Exception e) {
                    // ignore and continue without a description
                    Logger.warning(TAG, "quickDescriptionLookup failed.", e);
                }

                try {
                    if(localSvc == null) {
                        Logger.error(TAG, "Skipping authToken." +
                                " Failed to create Description during " +
                                "writeConnectionHeaders for service " +
                                this.serviceDescription.getSid());
                        return;
                    }

                    if (PlatformManager.peekInstance().hasModule(AuthFeature.class)) {
                        AuthFeature module = PlatformManager.peekInstance().getModule(AuthFeature.class);
                        // The token is created only when the auth module is present; a
                        // TTransportException is logged and leaves authToken null.
                        this.authToken = module.createInternalRouteToken(this.serviceDescription);
                    }
                    Logger.debug(TAG, "Set up internal route auth token:" + (authToken != null));
                } catch (TTransportException e) {
                    Logger.warning(TAG, "cannot generate auth token for internal route", e);
                }
            }
        }else {
            Logger.error(TAG, "Attempting to change header values incorrectly.");
        }
    }

    protected void verifyServiceRoute(String sid, String uuid) throws TException
    {
        // Queries the registry for the local device's services and requires one whose sid matches,
        // also failing if that service needs encryption; the registry connection is closed in
        // every case.
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> registryConnection = DeviceUtils.getRegistryConnection();
        try {
            boolean found = false;
            for (DiscoveredService s : registryConnection.getClient().getServices(DeviceUtils.getLocalDevice(false))) {
                if (sid.equals(s.getSid())) {
                    found = true;
                    checkEncryption(s);
                    break;
                }
            }
            if (!found) {
                throw new TTransportException("Verification failed. Service not found:" + sid);
            }
        } finally {
            if (registryConnection != null) {
                registryConnection.close();
            }

        }
    }

    /**
     * Appends a "header:value" line unless the value is null or contains CRLF.
     *
     * @param sb  The builder to append to
     * @param header  The header name
     * @param value  The header value
     */
    protected void appendHeader(StringBuilder sb, String header, String value) {
        if (value == null) {
            return;
        }
        // Make sure value doesn't contain CRLF.  This is to prevent header injection.
        if (value.indexOf("\r\n") != -1) {
            Logger.error(TAG, "Attempted inserting invalid header (contains CRLF)- " + header+ ":" + value);
            return;
        }
        sb.append(header);
        sb.append(":");
        sb.append(value);
        sb.append(HTTP_NEWLINE);
    }

    /**
     * Parses the http-style headers out of a string.
     *
     * @param headers  Map the headers are put into.
     * @param start  Offset of the begining of the headers.
     * @param fullString  The string to parse.
     */
    protected void parseHeaders(Map<String, String> headers, int start, String fullString) {
        // Character state machine: skip spaces, read the name up to the colon, skip spaces, read
        // the value up to CR, then wait for LF. Example: a:b CRLF c: CRLF stores a=b and c as
        // empty. A value is stored only when its CR is seen, so a last line without CR is dropped,
        // and a repeated name keeps the last value.
        int HEADERNAME = 1;
        int HEADERVALUE= 2;
        int LEADINGSPACE = 3;
        int ENDHEADER_CR = 4;
        int TERMINALSTATE = 0;
        int pos = start;
        int beginHeader = -1;
        String currentHeader = null;

        char prevChar = 0;
        int state = TERMINALSTATE;

        while (pos < fullString.length()) {
            char curChar = fullString.charAt(pos);
            if (state == TERMINALSTATE) {
                if (curChar != ' ') {
                    beginHeader = pos;
                    state = HEADERNAME;
                }
            } else if (state == HEADERNAME){
                if (curChar == ':') {
                    currentHeader = fullString.substring( beginHeader, pos);
                    beginHeader = -1;
                    state = LEADINGSPACE;
                }
            } else if (state == LEADINGSPACE) {
                if (curChar == '\r') {
                    headers.put(currentHeader, "");
                    state = ENDHEADER_CR;
                } else if (curChar != ' ') {
                    beginHeader = pos;
                    state = HEADERVALUE;
                }
            } else if (state == HEADERVALUE) {
                if (curChar == '\r') {
                    headers.put(currentHeader, fullString.substring(beginHeader, pos));
                    state = ENDHEADER_CR;
                }
            } else if (state == ENDHEADER_CR) {
                // LF ends the line only directly after the CR.
                if (curChar== '\n' && prevChar == '\r') {
                    beginHeader = -1;
                    state = TERMINALSTATE;
                }
            }
            pos++;
            prevChar = curChar;
        }
    }

    public void open(boolean writeHeader)
    {
        // Order matters: open the delegate, return early if the handshake already ran, then the
        // client writes its request or the server reads one. opened is set before the client's
        // ensureFirstRead, which would otherwise throw NOT_OPEN, and the associated transport
        // opens only after the response supplied it. The listener hears only of a successful open.
        try {
            // The delegate is opened, with retries, even when opened is already true; in that case
            // no new handshake follows.
            if (!delegate.isOpen()) {
                openDelegate();
            }
            if (opened.get()) {
                return;
            }

            if (this.isClient) {
                // WptException keeps its code; other TException kinds are logged and wrapped as
                // TTransportException.
                try {
                    writeHeaders();
                } catch (WptException e) {
                    throw e;
                } catch (TException e) {
                    Logger.warning(TAG, "Open Failure", e);
                    throw new TTransportException(e);
                }
            } else {

                try {
                    readIncomingHeaders();
                } catch (WptException e) {
                    throw e;
                } catch (TException e) {
                    Logger.error(TAG, "Server open error", e);
                    throw new TTransportException(e);
                }

            }
            this.opened.set(true);

            if (this.isClient) {
                ensureFirstRead();
                if (associatedTransport!=null) {
                    associatedTransport.open();
                }
            }

            if (this.listener != null) {
                this.listener.onOpened(this.delegate);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int readAll(byte[] buf, int off, int len)
            throws TTransportException
    {
        // Same first-read step as read, then fills the whole range from the delegate.
        ensureFirstRead();
        return delegate.readAll(buf, off, len);
    }

    @Override
    public void flush()
            throws TTransportException
    {
        // The server's status line must go out before buffered data; if it could not be written,
        // nothing is flushed. Errors from the delegate's own flush are ignored.
        if (writeResponseHeaders()) {
            flushWriteBuffer();
            if (delegate.isOpen()) {
                try {
                    delegate.flush();
                } catch (Exception ex) {
                    // Ignored
                }
            }
        }
    }

    /**
     * Set the response code for a server communication
     *
     * @param responseCode the HTTP style response code
     */
    public void setResponseCode(int responseCode) {
        // Takes effect only if set before the first write or flush sends the status line.
        this.responseCode = responseCode;
    }

    public void copyAppConnInfo(WhisperLinkTransport lastSideTransport)
    {
        // Copies the other transport's direct connection info into this one's response headers,
        // only when this side had the request flag.
        if (this.directAppConn) {
            setAppConnInfo(lastSideTransport.getDirectAppConnInfo());
        }
    }

    public void setAppConnInfo(String directAppConnInfo)
    {
        putResponseHeader(HDR_DIRECT_APP_CONN_INFO, directAppConnInfo);
    }

    public void putResponseHeader(String k, String v) {
        // On a server these are written with the status line, so headers added after the first
        // write or flush never reach the peer.
        if (responseHeaders == null) {
            responseHeaders = new HashMap<String, String>(1);
        }
        responseHeaders.put(k, v);
    }

    public void setDirectAppConn(boolean dac)
    {
        this.directAppConn = dac;
    }

    public void setMaxRetries(int maxRetries)
    {
        this.maxRetries = maxRetries;
    }

    // Opens the delegate, trying again up to maxRetries times when it fails.
    private void openDelegate() throws TTransportException
    {
        // Example: with maxRetries 2 the delegate gets up to three open attempts and the third
        // failure is rethrown; there is no pause between attempts.
        for (int attempt = 0; ; attempt++) {
            try {
                delegate.open();
                return;
            } catch (TTransportException e) {
                if (attempt >= maxRetries) {
                    throw e;
                }
                Logger.debug(TAG, "Retrying open, attempt=" + (attempt + 1));
            }
        }
    }

    public void setServerReadTimeout(int serverReadTimeout)
    {
        // Must be set before open() so writeConnectionHeaders sends it.
        this.serverReadTimeout = serverReadTimeout;
    }

    @Override
    public void write(byte[] buf, int off, int len)
            throws TTransportException
    {
        // Writing before open is only logged; the call still goes ahead.
        if (!isOpen()) {
            Logger.info(TAG, "Transport not open, and writing");
        }
        // If the server's status line could not be written because the peer went away, the data is
        // dropped without an error.
        if (writeResponseHeaders()) {

            synchronized (this.writeLock) {
                // A chunk over 1470 bytes flushes what is buffered first and then goes straight to
                // the delegate, keeping byte order.
                if ( len > 1470 ) {
                    //just send it
                    flushWriteBuffer();
                    this.delegate.write(buf, off, len);
                    return;
                }

                // Example: with 1000 bytes buffered, a 600-byte write flushes the 1000 first and
                // then buffers the 600; the lock is reentrant, so flushWriteBuffer can take it
                // again.
                if (this.writeBufferLen + len > 1470) {
                    flushWriteBuffer();
                }
                System.arraycopy(buf, off, this.writeBuffer, this.writeBufferLen, len);
                this.writeBufferLen += len;
            }
            // Do not flush here.  Buffer instead for optimization
        }
    }

    @Override
    public String getEndpoint() {
        return super.getEndpoint();
    }

    @Override
    public boolean isOpen()
    {
        // True only after a completed handshake while the delegate is still open.
        return opened.get() && delegate.isOpen();
    }

    @Override
    public void open()
    {
        open(false);
    }

    public synchronized boolean writeResponseHeaders()
            throws TTransportException
    {
        // One-shot and synchronized. A client only clears the flag and returns true. A server
        // writes the status line, for example HTTP/1.0 200 OK, then each response header and a
        // blank line, and flushes; any code other than 200 gets the reason Fail.
        if (responseUnwritten) {
            responseUnwritten = false;
            if (!isClient) {
                // I'm the server
                // I should be writing the response line:
                //HTTP/1.0 200 OK
                if (this.responseCode == -1) {
                    this.responseCode = HTTP_OK;
                }
                StringBuilder sb = new StringBuilder(256);
                sb.append(HTTP_PREAMBLE);
                sb.append(HTTP_VERSION);
                sb.append(' ');
                sb.append(responseCode);
                sb.append(' ');
                sb.append(responseCode == HTTP_OK ? "OK" : "Fail");
                sb.append('\r');
                sb.append('\n');
                if (responseHeaders != null && responseHeaders.size() != 0) {
                    for (Map.Entry<String, String> e : responseHeaders.entrySet()) {
                        sb.append(e.getKey()).append(':').append(e.getValue()).append('\r').append('\n');
                    }
                }
                sb.append('\r').append('\n');

                try {
                    // The status block goes through the response channel and is flushed at once,
                    // separately from the data buffer.
                    DeviceUtils.responseChannel(this.delegate).writeString(sb.toString());
                    delegate.flush();
                } catch (TTransportException e) {
                    // UNKNOWN or NOT_OPEN means the peer already went away: the flag is restored
                    // and false tells write and flush to skip their data; other transport errors
                    // propagate.
                    if (e.getType() == TTransportException.UNKNOWN
                            || e.getType() == TTransportException.NOT_OPEN) {
                        Logger.debug(TAG, "Unable to write accept message back to client. " +
                                "This is a normal condition if client sent a one-way communication and " +
                                "dropped the connection.");
                        responseUnwritten = true;
                        return false;

                    }
                    throw e;

                } catch (TException e) {
                    throw new TTransportException(e);
                }
            }
        }
        return true;
    }

    protected void writeHeaders()
            throws TException
    {
        // Builds the request, rejects services needing encryption before anything is written, then
        // sends and flushes so the server can answer before the client reads.
        writeConnectionHeaders();
        verifyService(this.serviceDescription, this.remoteDevice);
        DeviceUtils.requestChannel(this.delegate).writeString(this.headerBuilder.toString());
        delegate.flush();
        Logger.debug(TAG, "headers written");
    }

    /**
     * On the (caller), return the call back transport.
     *
     * @return associated transport of the transport
     */
    public TTransport getAssociatedTransport() {
        return associatedTransport;
    }

    /**
     * On the (caller), return the call back protocol.
     *
     * @return associated protocol of the transport
     */
    public TProtocol getAssociatedProtocol() {

        // Builds a new protocol over the associated transport on each call, using this transport's
        // protocol name.
        if (associatedTransport == null) {
            return null;
        }
        return getProtocolHandler(associatedTransport);
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Return the protocol handler for these transport.
     * @return protocol handler
     */
    public TProtocol getProtocol() {
        // Built over this transport, not the delegate, so protocol reads pass the first-read step
        // and writes go through the buffer and status line.
        if (protocolHandler == null) {
            protocolHandler = getProtocolHandler(this);
        }
        return protocolHandler;
    }

    /**
     * Get the connection id for this transport
     */
    public String getConnectionId() {
        return this.connectionId;
    }

    /**
     * Get the type of device associated with this transport
     *
     * @return the type
     */
    public int getDeviceType() {
        return this.device.getDeviceType();
    }

    /**
     * Get the device associated with this transport, assembled from the connection information.
     * @return the device
     */
    public Device getDevice() {

        // Built once and cached; throws IllegalStateException while the device uuid is still null.
        if(this.assembledDevice==null) {
            assembleDevice();
        }
        return this.assembledDevice;
    }

    /**
     * If communicating through appconn, get the connection info
     */
    public String getDirectAppConnInfo() {
        return this.directAppConnInfo;
    }

    /**
     * Get the http response code.  This will read the first read if not already executed.
     * @return response code
     */
    public int getResponseCode() throws TTransportException {
        // Throws NOT_OPEN before open() completes; on a server it returns the code decided so far,
        // or -1 before readIncomingHeaders sets one.
        ensureFirstRead();
        return this.responseCode;
    }

    /**
     * Gets the ID of the service.
     * @return The serviceUUID
     */
    public String getServiceId() {
        return serviceDescription.getSid();
    }

    /**
     * Getter for serviceHash
     * @return serviceHash
     */
    public String getServiceHash() {
        return serviceHash;
    }

    /**
     * Returns the UUID of the device.
     * @return The device UUID (not a service UUID)
     */
    public String getDeviceUuid() {
        return device.getUuid();
    }

    public boolean isAssociated() {
        return associatedTransport != null;
    }

    public boolean isDirectAppConn() {
        return this.directAppConn;
    }

    /**
     * Extracted method to read header/first line from transport. Subclasses of TWhisperLinkTransport
     * may choose to override this method.
     *
     */
    protected String readHeaderFromTransport() throws TException {
        // Server counterpart of readHeaderLine: reads the whole request text as one string through
        // the request channel.
        return (DeviceUtils.requestChannel(this.delegate)).readString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave a method that does not declare it; callers
        // write throw sneakyThrow(...) so the compiler sees the method end there.
        throw (T) thrown;
    }

}
