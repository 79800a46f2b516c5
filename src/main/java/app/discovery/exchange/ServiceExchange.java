package app.discovery.exchange;

import app.discovery.DeviceRegistry;
import app.discovery.DiscoveryManager;
import app.discovery.Provider;
import app.platform.services.PlatformCoreManager;
import com.app.core.service.DiscoveryState;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.ServiceRecords;
import net.melroro.ConnectionManager;
import net.melroro.DeviceUtils;
import net.melroro.Logger;
import net.melroro.StringUtils;
import org.apache.thrift.TException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Exchanges service records with a peer's device manager: this device's records go out, the
 * peer's come back and are reported through the explorer.
 */
public class ServiceExchange {
    private static final String TAG = "ServiceExchange";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Exchange for a device known under a logical UUID. Returns null without a logical UUID, and
     * the registry's records when it already knows that device, unless forced.
     */
    public static ServiceRecords exchange(Device device, String logicalDeviceUuid, DeviceRegistry registry,
            DiscoveryManager manager, Provider explorer, boolean force) {
        // An empty or null UUID returns null before the registry is consulted, so nothing is
        // exchanged.
        if (StringUtils.isEmpty(logicalDeviceUuid)) {
            return null;
        }
        Device known = registry.getDevice(logicalDeviceUuid, true);
        // A known device skips the network round trip. With force set, the peer is always
        // contacted, even when the registry has a record.
        if (known != null && !force) {
            return new ServiceRecords(known, registry.getServices(logicalDeviceUuid));
        }
        // The exchange goes over the explorer's own channel.
        return exchange(device, manager, explorer.getChannel(), explorer, registry);
    }

    /** Exchange with the device over the channel; null when the peer cannot be reached. */
    public static ServiceRecords exchange(Device device, DiscoveryManager manager, String channel, Provider explorer,
            DeviceRegistry registry) {
        // Each exchange opens its own connection. The finally block closes it on every path,
        // including the null returns.
        ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> connection =
                new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(device,
                        DeviceUtils.getDeviceManagerDescription(), new DiscoveryState.Client.Factory());
        try {
            DiscoveryState.Iface client = connection.connectWithProtocol(channel, null, TIMEOUT_MILLIS);
            // The local services are copied into a new list, so later changes to the store do not
            // alter what is sent.
            ServiceRecords local = new ServiceRecords(DeviceUtils.getLocalDevice(false),
                    new ArrayList<DiscoveredService>(PlatformCoreManager.getInstance().getServiceStore().getLocalServices()));
            ServiceRecords remote = client.exchangeServices(local, explorer.getId());
            // A reply without a device counts as unreachable, and nothing is reported to the
            // manager.
            if (remote == null || remote.getDevice() == null) {
                return null;
            }
            Device peer = remote.getDevice();
            // The device is reported before its services, so listeners learn of the device first.
            manager.onDeviceFound(explorer, peer);
            for (DiscoveredService service : remote.getServices()) {
                manager.onServicesAdded(explorer, service, peer);
            }
            return remote;
        } catch (TException e) {
            Logger.warning(TAG, "Service exchange failed with " + DeviceUtils.describe(device) + " on " + channel, e);
            return null;
        } finally {
            connection.close();
        }
    }

    /** Tells each device over the channel that the services of these ids are gone from this one. */
    public static void removeServices(List<Device> devices, String channel, Provider explorer, Collection<String> sids) {
        // A removal record carries only the sid. The list is built once and sent to every device.
        List<DiscoveredService> removed = new ArrayList<DiscoveredService>();
        for (String sid : sids) {
            removed.add(new DiscoveredService().setSid(sid));
        }
        // Each device gets its own connection. A failure with one device is logged and the loop
        // moves on to the next.
        for (Device device : devices) {
            ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client> connection =
                    new ConnectionManager<DiscoveryState.Iface, DiscoveryState.Client>(device,
                            DeviceUtils.getDeviceManagerDescription(), new DiscoveryState.Client.Factory());
            try {
                connection.connectWithProtocol(channel, null, TIMEOUT_MILLIS)
                        .removeServices(DeviceUtils.getLocalDevice(false), removed, explorer.getId());
            } catch (TException e) {
                Logger.warning(TAG, "Removing services failed with " + DeviceUtils.describe(device) + " on " + channel, e);
            } finally {
                connection.close();
            }
        }
    }
}
