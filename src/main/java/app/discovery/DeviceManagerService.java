/*
 * Serves the DiscoveryState Thrift interface for the local device through the processor that
 * createProcessor builds. Remote explorers push their records through exchangeServices, which
 * validates them, queues addServices on the Dispatcher and returns the local device and local
 * services at once. addServices and removeServices look up the Provider by explorer ID in the
 * DiscoveryManager and forward device-found and service events to it. Local queries read the
 * service store of PlatformCoreManager, and several interface methods are empty or return null.
 */
package app.discovery;

import app.platform.services.PlatformCoreManager;
import lib.link.core.data.Device;
import com.app.core.service.DiscoveryState;
import lib.link.core.data.DeviceSettings;
import lib.link.core.data.DiscoveredService;
import lib.link.core.data.DiscoveryFilter;
import lib.link.core.data.ServiceRecords;
import net.melroro.DeviceUtils;
import net.melroro.StringUtils;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the local device implementation.
 */
public class DeviceManagerService extends app.platform.services.AbstractCacheService
    implements com.app.core.service.DiscoveryState.Iface {
    /**
     * Receives every device-found and service event, and also resolves explorer IDs to providers.
     */
    private final DiscoveryManager discoveryManager;
    
    public DeviceManagerService(DiscoveryManager discoveryManager) {
        net.melroro.Logger.info("DeviceManagerService", "DeviceManagerService instantiating");
        this.discoveryManager = discoveryManager;
    }

    /**
     * Read anew on each call, so results follow the current contents of the local service store.
     */
    private List<DiscoveredService> getServiceList() {
        return (app.platform.services.PlatformCoreManager.getInstance().getServiceStore().getLocalServices());
    }

    @Override
    public DeviceSettings getDeviceSettings(boolean isLocal) {
        // Null regardless of isLocal.
        return null;
    }

    @Override
    public ServiceRecords exchangeServices(final ServiceRecords services,
                                           final String explorerId) throws TException {
        // Checked before queuing, so only these null cases reach the caller as TException. Errors
        // inside addServices happen later on the dispatcher thread and are only logged.
        if (services == null || services.getDevice() == null || services.getServices() == null) {
            throw new TException("Illegal Arguments. Device/Services cannot be null :" + services);
        }
        
        // The reply does not wait for the remote services to be recorded.
        net.melroro.Dispatcher.execute("DeviceManagerService_SvcExchng", new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes the remote device's records to addServices, which reports the
                    // device found and its services added.
                    addServices(services.getDevice(), services.getServices(), explorerId);
                }
                catch (TException e) {
                    net.melroro.Logger.error("DeviceManagerService", "Exception when adding services from device :" +
                            net.melroro.DeviceUtils.describe(services.getDevice()), e);
                }
            }
        }); 

        // Built from the local store at reply time, independent of the queued work.
        return new ServiceRecords(DeviceUtils.getLocalDevice(false),
                                  PlatformCoreManager.getInstance().getServiceStore().getLocalServices());
    }

    @Override
    public void removeServices(Device device,
                            List<DiscoveredService> services,
                            final String explorerId) throws TException {
        // Null arguments throw, while an empty list is accepted and only logged.
        if (services == null || explorerId == null || device == null) {
            throw new TException("None of the arguments can be null");
        }
        
        if (services.isEmpty()) {
            net.melroro.Logger.debug("DeviceManagerService", "Number of services advertised device :" +
                    net.melroro.DeviceUtils.describe(device) + " is 0");
        }
        
        Provider provider = 
            discoveryManager.findExplorer(explorerId);
        // An unknown explorer ID is logged and ignored without an exception, so the caller gets no
        // sign of it.
        if (provider == null) {
            net.melroro.Logger.error("DeviceManagerService", "Explorer with Id :" +
                    explorerId + ", could not be found");
            return;
        }

        for (DiscoveredService service: services) {
                       
            // One removal event per service; the device itself is not reported lost.
            discoveryManager.onServicesRemoved(provider, service, device);
        }
    }

    @Override
    public void updateDevice(DiscoveryFilter filter, boolean delete) {
    }

    @Override
    public ServiceRecords getServicesById(String id) {
        // The result holds zero or one service. An empty or unknown ID gives an empty list paired
        // with the local device.
        List<DiscoveredService> services = new ArrayList<DiscoveredService> ();
        DiscoveredService service = getServiceById(id);
        
        if (service != null) {
            services.add(service);
        }
        
        return new ServiceRecords(getLocalDevice(), services);
    }

    @Override
    public void addServices(Device device, List<DiscoveredService> services,
            final String explorerId) throws TException {
        if (services == null || explorerId == null || device == null) {
            throw new TException("None of the arguments can be null");
        }
        
        if (services.isEmpty()) {
            net.melroro.Logger.debug("DeviceManagerService", "Number of services advertised device :" +
                    net.melroro.DeviceUtils.describe(device) + " is empty");
        }
        
        Provider explorer = 
            discoveryManager.findExplorer(explorerId);

        if (explorer == null) {
            net.melroro.Logger.error("DeviceManagerService", "Explorer with Id :" +
                    explorerId + ", could not be found");
            return;
        }
        
        // The device is reported before its services, once per call, even when the list is empty.
        discoveryManager.onDeviceFound(explorer, device);
        
        for (DiscoveredService service: services) {
            discoveryManager.onServicesAdded(explorer, service, device);
        }
    }

    @Override
    public void removeDevice(DiscoveryFilter filter) {
        // NO-OP
    }

    @Override
    public Device getLocalDevice() {
        return DeviceUtils.getLocalDevice(true);
    }

    @Override
    public DiscoveryFilter getDeviceById(final String id) {
        // Pairs the local device with a description that ServiceDescriptionFactory creates from
        // id; the service store is not consulted.
        return new DiscoveryFilter(DeviceUtils.getLocalDevice(false), ServiceDescriptionFactory
                .getInstance().createDescription(id));
    }

    @Override
    public ServiceRecords getAllServices() {
        return new ServiceRecords(DeviceUtils.getLocalDevice(false),
                                  getServiceList());
    }

    @Override
    public DiscoveredService getServiceById(final String id) {
        // An empty id returns null before any scan.
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        DiscoveredService ret = null;
        // A linear scan in which the first service whose sid equals id wins when several share it.
        for (DiscoveredService service: getServiceList()) {
            if (id.equals(service.getSid())) {
                ret = service;
                break;
            }
        }
        
        return ret;
    }

    @Override
    public DiscoveredService createCache() {
        return DeviceUtils.getDeviceManagerDescription();
    }

    @Override
    public void start() {
        
    }

    @Override
    public TProcessor createProcessor() {
        // The processor dispatches incoming Thrift calls to this instance.
        return new DiscoveryState.Processor<DiscoveryState.Iface>(this);
    }
    
    @Override
    public void onDestroy() {
    }

    @Override
    public Object asBinder()
    {
        return this;
    }
}
