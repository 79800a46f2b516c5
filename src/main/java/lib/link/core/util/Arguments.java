package lib.link.core.util;

/**
 * Checks of argument values.
 */
public class Arguments {
    /** Longest value accepted by {@link #validate}. */
    public static final int MAX_LENGTH = 1024;

    /**
     * Returns the value if it may be used as a single-line text field: null is allowed, a value
     * longer than {@link #MAX_LENGTH} or containing a line break is not.
     *
     * @param value the value to check.
     * @param name  the name of the argument, used in the error message.
     * @return the value.
     * @throws IllegalArgumentException if the value is too long or spans several lines.
     */
    public static String validate(String value, String name) {
        // Null passes unchanged.
        if (value != null) {
            // Length counts UTF-16 chars: 1024 is accepted, 1025 rejected.
            if (value.length() > MAX_LENGTH) {
                throw new IllegalArgumentException(name + " is longer than " + MAX_LENGTH
                        + " characters");
            }
            // A carriage return or a line feed on its own is enough to reject the value.
            if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                throw new IllegalArgumentException(name + " must not contain a line break");
            }
        }
        return value;
    }
}
