/*
 * A TTransportException carrying only a message, so handlers of transport failures also catch it.
 */
package app.transport;

import org.apache.thrift.transport.TTransportException;

public class TokenValidationException extends TTransportException {
    public TokenValidationException(String message) {
        super(message);
    }
}
