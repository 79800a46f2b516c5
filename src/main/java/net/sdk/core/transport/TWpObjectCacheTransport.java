package net.sdk.core.transport;

import app.transport.LegacyTransport;
import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client transport of the "cache" channel. It carries no bytes: the caller takes the service
 * object itself from the object cache under the transport's key.
 */
public class TWpObjectCacheTransport extends TTransport implements LegacyTransport {
    /**
     * Static and shared by all instances; ConcurrentHashMap rejects a null key or value, so
     * putCachedObject needs both.
     */
    private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    private final String objectKey;

    public TWpObjectCacheTransport(String objectKey) {
        this.objectKey = objectKey;
    }

    public static void putCachedObject(String key, Object object) {
        cache.put(key, object);
    }

    public static void removeCachedObject(String key) {
        cache.remove(key);
    }

    public static Object getCachedObject(String key) {
        // The null check comes first because the map would throw on a null key.
        return key == null ? null : cache.get(key);
    }

    public String getObjectKey() {
        return objectKey;
    }

    @Override
    public boolean isOpen() {
        // Open only while the object is cached; removing it makes existing transports report
        // closed.
        return cache.containsKey(objectKey);
    }

    @Override
    public void open() throws TTransportException {
        if (!isOpen()) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No cached object for " + objectKey);
        }
    }

    /**
     * Leaves the cached object in place; only removeCachedObject drops it.
     */
    @Override
    public void close() {
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        // Any protocol read or write on this transport fails.
        throw new TTransportException("The cache transport carries no data");
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException("The cache transport carries no data");
    }

    @Override
    public TConfiguration getConfiguration() {
        return TConfiguration.DEFAULT;
    }

    /**
     * No bytes flow, so there are no size limits to track.
     */
    @Override
    public void updateKnownMessageSize(long size) {
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) {
    }
}
