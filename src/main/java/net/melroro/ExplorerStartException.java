package net.melroro;

public class ExplorerStartException extends Exception {
    /**
     * A checked failure that keeps the cause beneath it.
     */
    public ExplorerStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
