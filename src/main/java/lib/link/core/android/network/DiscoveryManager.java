package lib.link.core.android.network;

import android.content.Context;

import app.discovery.Registrar;
import app.platform.services.PlatformCoreManager;
import c.a.a.platform.ChannelSession;
import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;
import net.melroro.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android side of discovery: told when the platform starts and stops, and answers session
 * questions about the devices the registrar knows.
 */
public class DiscoveryManager implements ChannelSession {
    private final Context context;
    /**
     * Normal priority until setPriority is called. The value takes effect only at the next
     * platform start.
     */
    private volatile int priority = Thread.NORM_PRIORITY;

    public DiscoveryManager(Context context) {
        this.context = context;
    }

    private Registrar registrar() {
        // Looked up on each use rather than kept, so it follows the current platform instance,
        // which must exist by then.
        return PlatformCoreManager.peekInstance().getRegistrar();
    }

    /** The platform has started: the local records are announced on every explorer. */
    public void onPlatformStart() {
        // The calling thread takes the last priority set.
        Thread.currentThread().setPriority(priority);
        Logger.info("AndroidDiscoveryManager", "Platform started for " + context.getPackageName());
        registrar().refreshRegistration(true);
    }

    /** The platform has stopped: the devices learnt from the network are forgotten. */
    public void onPlatformStop() {
        Logger.info("AndroidDiscoveryManager", "Platform stopped for " + context.getPackageName());
        registrar().getDeviceManager().clearExternalDevices();
    }

    /** Registers the services and announces them on the channel's explorers; returns when. */
    @Override
    public long scheduleMessage(String channel, List<DiscoveredService> message) {
        for (DiscoveredService service : message) {
            registrar().registerService(service);
        }
        // All known devices are announced once, after every service in the message is registered,
        // not once per service.
        registrar().getDeviceManager().announceDevices(new ArrayList<Device>(registrar().getRegistry().getDevices(true)));
        // The message is handled before returning, not queued, so the time returned is now.
        return System.currentTimeMillis();
    }

    /** Priority of the thread that handles the platform's start. */
    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean hasDevice(String deviceId) {
        return registrar().getDevice(deviceId) != null;
    }

    @Override
    public List<DiscoveredService> getDevices(String deviceId) {
        Device device = registrar().getDevice(deviceId);
        // An unknown device gives an empty list, not null.
        return device == null ? new ArrayList<DiscoveredService>() : registrar().getServices(device);
    }
}
