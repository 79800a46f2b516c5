package lib.link.core.service;

import lib.link.core.data.DiscoveredService;

/**
 * A service hosted by an application.
 */
public interface Service {
    /** @return the human readable description of the service. */
    String getDescriptionText();

    /** @return the identifier of the application that hosts the service. */
    String getAppIdentifier();

    /** @return the description announced to other devices. */
    DiscoveredService getDescription();
}
