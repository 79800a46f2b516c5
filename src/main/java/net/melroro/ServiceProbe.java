/*
 * Asks a remote device's symmetric discovery service to probe it back, sending the local device's
 * service records; `ConnectionManager` calls this on a 505 response. `findLocalRecords` reads the
 * local services and the local device from the registry connection. `probeService` converts the
 * channel, connects with a 10-second timeout, calls `probe`, and closes the connection whatever
 * the outcome.
 */
package net.melroro;

import lib.link.core.data.Device;
import lib.link.core.data.ServiceRecords;
import lib.link.core.data.DiscoveredService;
import com.app.core.service.DiscoveryContext;
import com.app.core.service.SymmetricDiscoveryService;

import org.apache.thrift.TException;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServiceProbe {
    /**
     * 10 seconds in milliseconds (10000), cast to int when passed to `connectWithTimeout`.
     */
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(10);

    /**
     * Returns null when there are no local services, the local device is not found, or a
     * `TException` occurs; the registry connection is closed in every case.
     */
    private static ServiceRecords findLocalRecords() {
        ConnectionManager<DiscoveryContext.Iface, DiscoveryContext.Client> systemService = null;

        try {
            systemService = DeviceUtils.getRegistryConnection();
            DiscoveryContext.Iface nativeClient = systemService.getClient();
            List<DiscoveredService> services = nativeClient.getLocalServices();
            if (services != null && !services.isEmpty()) {
                Device device = nativeClient.getDevice(DeviceUtils.getLocalDeviceUuid());
                if (device != null) {
                    return new ServiceRecords(device, services);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (TException e) {
            // Falls through to returning null.
        } finally {
            if (systemService != null) {
                systemService.close();
            }

        }

        return null;
    }

    public static boolean probeService(Device device, String channel) {
        if (device != null && !StringUtils.isEmpty(channel)) {
            // The converted channel may be empty, and then no probe is attempted.
            channel = ChannelUtils.toProbeChannel(channel);
            if (StringUtils.isEmpty(channel)) {
                return false;
            } else {
                ServiceRecords localRecords = findLocalRecords();
                if (localRecords == null) {
                    return false;
                } else {
                    DiscoveredService service = DeviceUtils.getSymmetricDiscoveryDescription();
                    ConnectionManager<SymmetricDiscoveryService.Iface, SymmetricDiscoveryService.Client> connectionManager =
                            new ConnectionManager<SymmetricDiscoveryService.Iface, SymmetricDiscoveryService.Client>(device, service, new SymmetricDiscoveryService.Client.Factory());

                    boolean probed;
                    try {
                        // Any `TException` from connecting or probing gives false; the finally
                        // step closes the connection on both paths.
                        SymmetricDiscoveryService.Iface client = connectionManager.connectWithTimeout((int) timeoutMillis);
                        client.probe(localRecords, channel);
                        probed = true;
                    } catch (TException e) {
                        return false;
                    } finally {
                        connectionManager.close();
                    }

                    return probed;
                }
            }
        } else {
            return false;
        }
    }
}
