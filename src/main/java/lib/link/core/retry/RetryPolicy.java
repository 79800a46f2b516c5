package lib.link.core.retry;

/**
 * Tells how long to wait before trying again.
 */
public interface RetryPolicy {
    /**
     * @return the wait before the next attempt, in milliseconds.
     */
    int getInterval();
}
