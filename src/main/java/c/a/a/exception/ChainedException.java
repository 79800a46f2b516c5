package c.a.a.exception;

/**
 * A chained exception is a wrapper for an existing exception that 
 * has context for why the exception occurred. The original exception
 * can be obtained by calling the {@link #getWrappedException()} method.
 */
public class ChainedException extends Exception {
    /**
     * Kept in its own field rather than passed to the superclass, so getCause() does not return
     * it; only getWrappedException() does.
     */
    private final Exception cause;
    
    public ChainedException(String message, Exception cause) {
        super(message);
        this.cause = cause;
    }
    
    /**
     * Gets the original exception this exception wraps
     * 
     * @return the original exception that occurred
     */
    public Exception getWrappedException() {
        return cause;
    }
}
