package net.melroro;

import lib.link.core.data.Address;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds identifiers of the network a device is on that do not reveal the network's name.
 */
public class IdentityHelper {
    /** What Android reports when the SSID cannot be read. */
    static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Returns the SHA-256 hex digest of the route's host and port and the SSID, or null when the
     * SSID is null or unknown. The quotes Android puts around a UTF-8 SSID are stripped first.
     */
    public static String hashSsid(Address address, String ssid) {
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // The length check keeps a lone quote as it is. For example, "\"Home\"" becomes Home.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // A null address hashes as an empty route.
        String route = address != null ? address.getHost() + ":" + address.getPort() : "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((route + "\n" + ssid).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Two lowercase hex digits per byte give 64 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
