package app.discovery;

import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import net.melroro.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices known to this device and their services: one DeviceServicesRecord per device UUID.
 */
public class DeviceRegistry {
    /**
     * Keyed by device UUID, one record per UUID. The concurrent map lets explorers report from
     * several threads.
     */
    private final Map<String, DeviceServicesRecord> records = new ConcurrentHashMap<String, DeviceServicesRecord>();

    private DeviceServicesRecord record(Device device) {
        // The first device reported for a UUID builds the record. Later calls with the same UUID
        // reuse that record, and their device is not used to build it.
        return records.computeIfAbsent(device.getUuid(), uuid -> new DeviceServicesRecord(device));
    }

    public Device getDevice(String uuid, boolean enabledOnly) {
        // A null UUID is answered with null before the lookup, because ConcurrentHashMap rejects
        // null keys.
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        return record == null ? null : record.getRecord(enabledOnly);
    }

    /** The record whatever its explorers' state. */
    public Device getCached(String uuid) {
        return getDevice(uuid, false);
    }

    /**
     * Returns a new list. A record whose getRecord(enabledOnly) is null is left out.
     */
    public List<Device> getDevices(boolean enabledOnly) {
        List<Device> devices = new ArrayList<Device>();
        for (DeviceServicesRecord record : records.values()) {
            Device device = record.getRecord(enabledOnly);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** The services of an enabled device, or null for an unknown one. */
    public List<DiscoveredService> getServices(String uuid) {
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        // An unknown UUID gives null here, unlike getAllServices, which gives an empty list.
        return record == null ? null : record.getServicesFiltered(true);
    }

    /** Every service of the device, whatever its access level. */
    public List<DiscoveredService> getAllServices(String uuid) {
        DeviceServicesRecord record = uuid == null ? null : records.get(uuid);
        return record == null ? new ArrayList<DiscoveredService>() : record.getAllServices();
    }

    /** Returns whether the explorer's report changed the record. */
    public boolean addDevice(Provider explorer, Device device) {
        return record(device).enable(explorer, device);
    }

    /** Disables the explorer for the device; a device no explorer reports any more is dropped. */
    public boolean removeDevice(Provider explorer, Device device) {
        // Uses get, not record(), so removing an unknown device creates no record and returns
        // false.
        DeviceServicesRecord record = records.get(device.getUuid());
        if (record == null) {
            return false;
        }
        boolean changed = record.disable(explorer);
        // Once no explorer is enabled, the whole record goes, services included. A later addDevice
        // starts a fresh one.
        if (!record.isAnyEnabled()) {
            records.remove(device.getUuid());
        }
        return changed;
    }

    public boolean addService(DiscoveredService service, Device device) {
        return record(device).addService(service);
    }

    public boolean removeService(String uuid, String sid) {
        DeviceServicesRecord record = records.get(uuid);
        return record != null && record.removeService(sid);
    }

    /** Forgets every device but this one. */
    public void clear() {
        // The key set of a ConcurrentHashMap allows removal while it is iterated. The local record
        // is always kept.
        for (String uuid : records.keySet()) {
            if (!uuid.equals(DeviceUtils.getLocalDeviceUuid())) {
                records.remove(uuid);
            }
        }
    }
}
