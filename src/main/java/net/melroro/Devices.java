package net.melroro;

import lib.link.core.data.Address;
import lib.link.core.data.Device;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Comparisons and lookups on device records.
 */
public class Devices {
    public static Device find(List<Device> devices, String uuid) {
        if (devices == null || uuid == null) {
            return null;
        }
        for (Device device : devices) {
            // The first match wins, and entries without a UUID never match.
            if (uuid.equals(device.getUuid())) {
                return device;
            }
        }
        return null;
    }

    /** Whether the device fields other than the routes differ. */
    public static boolean isRecordChanged(Device base, Device record) {
        // Routes and attributes are not compared.
        return !Objects.equals(base.getFriendlyName(), record.getFriendlyName())
                || base.getDeviceType() != record.getDeviceType()
                || base.getVersion() != record.getVersion()
                || !Objects.equals(base.getDescription(), record.getDescription());
    }

    /**
     * Whether the route of the channel differs between the two records.
     *
     * @param missingIsChange whether a route that only the new record has counts as a change
     */
    public static boolean isRouteChanged(Device old, Device record, String channel, boolean missingIsChange) {
        Address before = old == null || old.getRoutes() == null ? null : old.getRoutes().get(channel);
        Address after = record == null || record.getRoutes() == null ? null : record.getRoutes().get(channel);
        // When only the new record has a route, the flag decides; when only the old record has
        // one, that is always a change.
        if (before == null) {
            return after != null && missingIsChange;
        }
        return !routesEqual(before, after);
    }

    public static boolean routesEqual(Address a, Address b) {
        return Objects.equals(a, b);
    }

    public static void setAttribute(Device device, String key, String value) {
        // A null value leaves any existing entry unchanged, so an attribute cannot be removed this
        // way.
        if (value == null) {
            return;
        }
        if (device.getAttributes() == null) {
            // The map is created on first use.
            device.setAttributes(new HashMap<String, String>());
        }
        device.putToAttributes(key, value);
    }
}
