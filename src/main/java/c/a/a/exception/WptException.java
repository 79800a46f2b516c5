package c.a.a.exception;

import org.apache.thrift.transport.TTransportException;

/*
 * A transport exception that carries an integer error code.
 */

public class WptException extends TTransportException {
    
    /**
     * Each constructor hands the code to TTransportException, so getType() on this exception
     * returns err.
     */
    public WptException(int err) {
        super(err);
    }

    public WptException(int err, String message) {
        super(err, message);
    }

    public WptException(int err, Throwable cause) {
        super(err, cause);
    }
}
