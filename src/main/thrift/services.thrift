/*
 * The platform's RPC services.
 */
include "data.thrift"

namespace java com.app.core.service

/* The registrar. */
service DiscoveryContext {
    list<data.DiscoveredService> getLocalServices(),
    data.Device getDevice(1: string uuid),
    list<data.DiscoveredService> getServices(1: data.Device device),
    data.ConnectionInfo getConnectionInfo(1: string uuid),
    data.ConnectionInfo getConnectionInfoV2(1: string uuid),
    void registerService(1: data.DiscoveredService description),
    void deregisterService(1: string sid),
    void addDiscoveryCallback(1: data.DiscoveryFilter callback, 2: string serviceType),
    void removeDiscoveryCallback(1: data.DiscoveryFilter callback, 2: string serviceType)
}

/* The device manager. */
service DiscoveryState {
    data.DeviceSettings getDeviceSettings(1: bool isLocal),
    data.ServiceRecords exchangeServices(1: data.ServiceRecords services, 2: string explorerId),
    void addServices(1: data.Device device, 2: list<data.DiscoveredService> services, 3: string explorerId),
    void updateDevice(1: data.DiscoveryFilter filter, 2: bool remove),
    data.ServiceRecords getServicesById(1: string id),
    void removeServices(1: data.Device device, 2: list<data.DiscoveredService> services, 3: string explorerId),
    void removeDevice(1: data.DiscoveryFilter filter),
    data.Device getLocalDevice(),
    data.DiscoveryFilter getDeviceById(1: string id),
    data.ServiceRecords getAllServices(),
    data.DiscoveredService getServiceById(1: string id)
}

/* Told by the registrar about the services of a registered type that come and go. */
service DiscoveryCallbackService {
    void serviceAdded(1: data.Device device, 2: data.DiscoveredService description, 3: string explorerId),
    void serviceRemoved(1: data.Device device, 2: data.DiscoveredService description, 3: string explorerId)
}

/* Lets a peer that does not know this device learn it and its services. */
service SymmetricDiscoveryService {
    void probe(1: data.ServiceRecords records, 2: string channel)
}
