package app.transport;

/**
 * Checks an incoming request; anything but 200 refuses it.
 */
public interface TokenValidator {
    /**
     * Returns a status code. Only 200 accepts the request.
     */
    int validate(String serviceId, String deviceUuid, String deviceName, String deviceType);
}
