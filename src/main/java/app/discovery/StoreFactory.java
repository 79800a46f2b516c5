package app.discovery;

import lib.link.core.data.ServiceRecords;

import java.util.Map;

/**
 * Makes the map in which the discovery store keeps the records it learns, by device UUID.
 */
public interface StoreFactory {
    /**
     * Called once by each DiscoveryStore constructor, and the store keeps that map for its life.
     */
    Map<String, ServiceRecords> createStore();
}
