/*
 * Holds the transport options as immutable values, built through a mutable Builder whose fields
 * are copied into Options once build() is called.
 */
package net.sdk.core.transport;

/**
 * Transport settings derived from the connect options.
 */
public class TransportConfig {
    public static class Options {
        public final boolean secure;
        /**
         * Boxed so it can stay null when setEncryption is never called, while secure then defaults
         * to false.
         */
        public final Boolean encryption;

        private Options(Builder builder) {
            this.secure = builder.secure;
            this.encryption = builder.encryption;
        }

        public static class Builder {
            private boolean secure;
            private Boolean encryption;

            public Builder setSecure(boolean secure) {
                this.secure = secure;
                return this;
            }

            public Builder setEncryption(Boolean encryption) {
                this.encryption = encryption;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }
}
