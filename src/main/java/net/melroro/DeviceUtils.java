package net.melroro;

import app.platform.services.PlatformCoreManager;
import app.transport.HeaderTransport;
import app.transport.HttpRequestTransport;
import app.transport.HttpResponseTransport;
import c.a.a.platform.PlatformManager;
import com.app.core.service.DiscoveryContext;
import lib.link.core.data.DescriptionFilter;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Helpers for the local device, the platform's own service descriptions, security and access
 * flags, and protocols.
 */
public class DeviceUtils {
    /** Security flags of a service description. */
    public static final int SECURITY_AUTHENTICATION = 0x1;
    /**
     * The flags combine as bits; 0x3 means both authentication and encryption.
     */
    public static final int SECURITY_ENCRYPTION = 0x2;
    public static final int SECURITY_BRIDGE = 0x4;

    /** Access level flag of a service that any device may reach. */
    public static final int ACCESS_PUBLIC = 0x1;

    public static final String REGISTRAR_SID = "link.registrar";
    public static final String DEVICE_MANAGER_SID = "link.devicemanager";
    public static final String SYMMETRIC_DISCOVERY_SID = "link.symmetricdiscovery";

    private static final short SYSTEM_SERVICE_VERSION = 1;

    public static Device getLocalDevice(boolean detailed) {
        return PlatformManager.peekInstance().getStatus(detailed);
    }

    public static String getLocalDeviceUuid() {
        // PlatformManager.getAppName answers the platform's app id, which is the device UUID.
        return PlatformManager.peekInstance().getAppName();
    }

    public static boolean isLocalDevice(Device device) {
        // A null device or a device without a UUID is never taken as local.
        return device != null && device.getUuid() != null && device.getUuid().equals(getLocalDeviceUuid());
    }

    public static String getDeviceUuid(Device device) {
        return device == null ? null : device.getUuid();
    }

    public static String getDeviceName(Device device) {
        // A null device is named "local".
        return device == null ? "local" : device.getFriendlyName();
    }

    public static String describe(Device device) {
        return device == null ? "null" : device.getFriendlyName() + "(" + device.getUuid() + ")";
    }

    public static String describeCallback(DiscoveryFilter callback) {
        if (callback == null) {
            return "null";
        }
        return describe(callback.getDevice()) + ":"
                + (callback.getCallbackService() == null ? "null" : callback.getCallbackService().getSid());
    }

    public static String routes(Device device) {
        return device == null ? "null" : String.valueOf(device.getRoutes());
    }

    private static DiscoveredService systemDescription(String sid) {
        // All three platform services get the public access level and SYSTEM_SERVICE_VERSION, with
        // the SID filling the first two fields.
        return new DiscoveredService(sid, sid, ACCESS_PUBLIC, 0, 0, SYSTEM_SERVICE_VERSION);
    }

    public static DiscoveredService getRegistrarDescription() {
        return systemDescription(REGISTRAR_SID);
    }

    public static DiscoveredService getDeviceManagerDescription() {
        return systemDescription(DEVICE_MANAGER_SID);
    }

    public static DiscoveredService getSymmetricDiscoveryDescription() {
        return systemDescription(SYMMETRIC_DISCOVERY_SID);
    }

    /** A connected manager for the local registrar; the caller closes it. */
    public static ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> getRegistryConnection()
            throws TException {
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager =
                new ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client>(getRegistrarDescription(),
                        new DiscoveryContext.Client.Factory());
        // Connects before returning, so a failed connect throws and no manager is handed out.
        manager.connect();
        return manager;
    }

    /** Finds the description of a service of the filter's device through the registrar. */
    public static DiscoveredService lookupDescription(DescriptionFilter filter) throws TException {
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> manager = getRegistryConnection();
        try {
            // The first service whose SID matches wins, and null means none matched; the finally
            // block closes the manager on every path.
            for (DiscoveredService service : manager.getClient().getServices(filter.getDevice())) {
                if (service.getSid().equals(filter.getSid())) {
                    return service;
                }
            }
            return null;
        } finally {
            manager.close();
        }
    }

    /** A service hosted by an application rather than one of the platform's own services. */
    public static boolean isAppService(DiscoveredService description) {
        PlatformCoreManager manager = PlatformCoreManager.peekInstance();
        // False for a null description, or when there is no core manager to ask; services the
        // manager caches are the platform's own.
        return description != null && manager != null && !manager.isCachedService(description.getSid());
    }

    public static boolean isSecure(int security) {
        // Only the authentication bit counts, so a value of 0x2 on its own requires encryption but
        // is not secure.
        return (security & SECURITY_AUTHENTICATION) != 0;
    }

    public static boolean requiresEncryption(int security) {
        return (security & SECURITY_ENCRYPTION) != 0;
    }

    public static boolean isBridge(int security) {
        return (security & SECURITY_BRIDGE) != 0;
    }

    public static boolean hasAccessLevel(DiscoveredService service) {
        // Thrift's isSet tells an unset level apart from a level explicitly set to 0.
        return service.isSetAccessLevel();
    }

    public static boolean isPublicAccessLevel(int accessLevel) {
        return (accessLevel & ACCESS_PUBLIC) != 0;
    }

    public static TProtocol getDefaultProtocol(TTransport transport) {
        // The same protocol that "bp" names.
        return new TBinaryProtocol(transport);
    }

    /** "bp" is the binary protocol, "cp" the compact one; any other name has none. */
    public static TProtocol getProtocol(String name, TTransport transport) {
        if ("bp".equals(name)) {
            return new TBinaryProtocol(transport);
        } else if ("cp".equals(name)) {
            return new TCompactProtocol(transport);
        }
        // Callers must check for null; keep isSupportedProtocol in step with these names.
        return null;
    }

    public static boolean isSupportedProtocol(String name) {
        return "bp".equals(name) || "cp".equals(name);
    }

    /** Reads a request's headers from, or writes them to, the transport. */
    public static HeaderTransport requestChannel(TTransport transport) {
        return new HttpRequestTransport(transport);
    }

    /** Reads a response's status line and headers from, or writes them to, the transport. */
    public static HeaderTransport responseChannel(TTransport transport) {
        return new HttpResponseTransport(transport);
    }
}
