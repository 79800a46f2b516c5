package app.discovery;

import lib.link.core.data.Device;
import lib.link.core.data.DiscoveredService;

/**
 * Callbacks a Provider uses to report devices and services it finds or loses, plus access to the
 * device registry and store.
 */
public interface DeviceEventListener {
    /**
     * Returns a boolean result for the found device to the caller.
     */
    public boolean onDeviceFound(Provider explorer, Device device);
    
    public void onDeviceLost(Provider explorer, Device device); 
    
    public void onServicesAdded(Provider explorer, DiscoveredService service, Device device);

    public void onExplorerAdded(Provider explorer);
    
    public void onExplorerRemoved(Provider explorer);
    
    public void onServicesRemoved(Provider explorer, DiscoveredService service, Device device);

    /**
     * Gives the provider access to the shared device registry and store.
     */
    public DeviceRegistry getRegistry();
    
    public DiscoveryStore getStore();
}
