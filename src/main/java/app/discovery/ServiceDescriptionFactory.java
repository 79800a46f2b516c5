package app.discovery;

import app.platform.services.PlatformCoreManager;
import lib.link.core.data.DiscoveredService;

/**
 * Makes the description of a local service from its id.
 */
public class ServiceDescriptionFactory {
    private static final ServiceDescriptionFactory instance = new ServiceDescriptionFactory();

    public static ServiceDescriptionFactory getInstance() {
        return instance;
    }

    /** The registered description of the service, or a bare one carrying only the id. */
    public DiscoveredService createDescription(String sid) {
        // The first registered description with the same sid is returned. An unknown or null sid
        // gets a new description carrying only that sid, and it is not registered.
        for (DiscoveredService service : PlatformCoreManager.getInstance().getServiceStore().getLocalServices()) {
            if (service.getSid().equals(sid)) {
                return service;
            }
        }
        DiscoveredService description = new DiscoveredService();
        description.setSid(sid);
        return description;
    }
}
