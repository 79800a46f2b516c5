package c.a.a.peers;

import lib.link.core.data.Device;

/**
 * A remote device that can be selected for a connection.
 */
public class Peer {
    private final Device device;

    /**
     * The device is stored as given and returned unchanged by getDevice.
     */
    public Peer(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
