package app.discovery;

import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;

/**
 * What the discovery manager and the explorers need of the registrar.
 */
public interface PlatformManager {
    DeviceRegistry getRegistry();

    ServiceDelta getServiceDelta();

    /**
     * Explorers report through these; the explorer passed is the one that found or lost the device
     * or service.
     */
    void onDeviceFound(Provider explorer, Device device);

    void onDeviceLost(Provider explorer, Device device);

    void onServicesAdded(Provider explorer, DiscoveredService service, Device device);

    void onServicesRemoved(Provider explorer, DiscoveredService service, Device device);

    /** An explorer has become available. */
    void register(Provider explorer);

    /** An explorer has gone away. */
    void deregister(Provider explorer);
}
