/*
 * Holds the settings for one connection: the secure and encryption flags, channel type, tracker
 * address, priority, the verified flag, idle timeout and retry count. A nested builder gathers the
 * values and `build()` hands itself to the private constructor, which copies each field and checks
 * the idle timeout. `toCoreOptions` turns the two nullable flags into a `TransportConfig.Options`
 * for the transport layer.
 */
package net.melroro;

import lib.link.core.data.Address;
import net.sdk.core.transport.TransportConfig;

public class ConnectOptions {
    /**
     * Kept as a `Boolean` so that null means "not specified"; `isSecure` reads null as false and
     * `toCoreOptions` skips it.
     */
    private Boolean secure;
    private Address tracker;
    private Boolean encryption;
    private String channelType;
    private int priority;
    private Boolean verified;
    private int idleTimeout;
    /**
     * Read by `ConnectionManager.connectOnce`, which passes any value other than -1 to a
     * `WhisperLinkTransport` through `setMaxRetries`.
     */
    private int maxRetries;

    private ConnectOptions(ConnectOptionsBuilder builder) {
        this.secure = builder.secure;
        this.encryption = builder.encryption;
        this.channelType = builder.channelType;
        this.verified = builder.verified;
        this.priority = builder.priority;
        int reserved = builder.reserved;
        this.idleTimeout = builder.idleTimeout;
        this.maxRetries = builder.maxRetries;
        this.tracker = builder.tracker;
        // -1 is the only negative idle timeout accepted; for example -5 throws here, while -1 and
        // 0 pass.
        if (this.idleTimeout < 0 && this.idleTimeout != -1) {
            throw new IllegalArgumentException("Invalid idle timeout value:" + this.idleTimeout);
        }
    }

    public String getChannelType() {
        return this.channelType;
    }

    /**
     * Only flags that are non-null are copied, so an unset flag leaves the core builder's own
     * default in place.
     */
    public TransportConfig.Options toCoreOptions() {
        TransportConfig.Options.Builder builder = new TransportConfig.Options.Builder();
        if (this.secure != null) {
            builder.setSecure(this.secure.booleanValue());
        }

        if (this.encryption != null) {
            builder.setEncryption(this.encryption);
        }

        return builder.build();
    }

    public Address getTracker() {
        return this.tracker;
    }

    public int getPriority() {
        return this.priority;
    }

    public static class ConnectOptionsBuilder {
        private Boolean secure;
        private Address tracker;
        private Boolean encryption;
        private String channelType;
        private int priority;
        private int reserved;
        private Boolean verified;
        private int idleTimeout;
        private int maxRetries;

        public ConnectOptionsBuilder() {
        }

        public ConnectOptionsBuilder setTracker(Address tracker) {
            this.tracker = tracker;
            return this;
        }

        public ConnectOptionsBuilder setChannelType(String channelType) {
            this.channelType = channelType;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    /**
     * `Boolean.TRUE.equals` gives false for both null and `FALSE`.
     */
    public boolean isSecure() {
        return Boolean.TRUE.equals(this.secure);
    }

    public boolean isVerified() {
        return Boolean.TRUE.equals(this.verified);
    }
}
