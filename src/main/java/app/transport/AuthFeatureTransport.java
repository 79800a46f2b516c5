/*
 * Capability flag for transports that can authenticate their peer, together with the result type
 * of a token check: a status naming the outcome paired with an integer code.
 */
package app.transport;

/**
 * A transport that can authenticate its peer.
 */
public interface AuthFeatureTransport {
    enum TokenValidationStatus {
        SUCCESS, INVALID_AUTHORIZATION_RECORD, NO_AUTHORIZATION_RECORD, NOT_AUTHORIZED, INVALID_NONCE, UNKNOWN_DEVICE
    }

    class TokenValidationResult {
        public final TokenValidationStatus status;
        public final int code;

        public TokenValidationResult(TokenValidationStatus status, int code) {
            this.status = status;
            this.code = code;
        }
    }

    boolean supportsAuthentication();
}
