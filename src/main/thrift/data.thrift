/*
 * Data model shared by the platform, the registrar and the transports.
 */
namespace java lib.link.core.data

/* Capabilities a hosted service declares (bits of DiscoveredService.capabilityFlags). */
enum Capability {
    DISCOVERY = 1,
    CONNECTION = 2
}

/* Channels a hosted service accepts (bits of DiscoveredService.channelFlags). */
enum ChannelKind {
    INTERNAL = 1,
    EXTERNAL = 2
}

/* Properties of a hosted service (bits of DiscoveredService.propertyFlags). */
enum Property {
    LAUNCHABLE = 1,
    PERSISTENT = 2
}

enum DeviceType {
    UNKNOWN = 0,
    WHISPERCAST_DISPLAY = 1
}

enum ServiceType {
    DEFAULT = 0,
    BRIDGE = 1
}

enum ChannelType {
    DEFAULT = 0,
    BRIDGE = 1
}

/* A route to a device on one channel. */
struct Address {
    1: string host,
    2: i32 port
}

struct ExtendedInfo {
    1: optional i16 flags,
    2: optional string config
}

struct DeviceDescription {
    1: string category,
    2: string platform,
    3: string manufacturer,
    4: string model,
    5: string osVersion,
    6: string buildVersion,
    7: optional ExtendedInfo extendedInfo
}

struct Device {
    1: string friendlyName,
    2: string uuid,
    3: i32 deviceType,
    4: optional DeviceDescription description,
    5: optional map<string, Address> routes,
    6: optional i32 version,
    7: optional string accountHint,
    8: optional map<string, string> attributes
}

/* The description of a service. */
struct DiscoveredService {
    1: string sid,
    2: string descriptionText,
    3: i32 accessLevel,
    4: i32 security,
    5: i32 capabilityFlags,
    6: i16 version,
    7: optional i32 channelFlags,
    8: optional i32 propertyFlags,
    9: optional i16 port,
    10: optional ServiceType serviceType,
    11: optional ChannelType channelType
}

/* A device and its services. */
struct ServiceRecords {
    1: Device device,
    2: list<DiscoveredService> services
}

/* A device and its callback service. */
struct DiscoveryFilter {
    1: Device device,
    2: DiscoveredService callbackService
}

struct DescriptionFilter {
    1: string sid,
    2: Device device
}

struct ConnectionInfo {
    1: Device tracker,
    2: Device device,
    3: optional string serviceHash,
    4: optional i32 connectionVersion
}

struct DeviceSettings {
}

struct ScanFilter {
}
