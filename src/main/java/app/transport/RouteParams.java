/*
 * Connection settings that cannot change once built. The Builder's values are copied when build
 * runs, so later setter calls do not alter RouteParams already built. Values that were never set
 * stay null or zero.
 */
package app.transport;

import lib.link.core.data.Address;

/**
 * Where and how a client transport connects.
 */
public class RouteParams {
    public final Address address;
    public final int timeout;
    public final int retries;

    private RouteParams(Builder builder) {
        this.address = builder.address;
        this.timeout = builder.timeout;
        this.retries = builder.retries;
    }

    public static class Builder {
        private Address address;
        private int timeout;
        private int retries;

        public void setAddress(Address address) {
            this.address = address;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public RouteParams build() {
            return new RouteParams(this);
        }
    }
}
