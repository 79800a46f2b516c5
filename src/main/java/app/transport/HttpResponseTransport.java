package app.transport;

import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;

/**
 * A HeaderTransport for HTTP responses. The header must open with the HTTP status line.
 */
public class HttpResponseTransport extends HeaderTransport {

	public HttpResponseTransport(TTransport transport) {
		super(transport);
	}

	/**
	 * Checks that the status line starts with "HTTP/" and copies those bytes. Returns 0 so the
	 * blank-line search starts fresh.
	 */
	@Override
	protected int readHeader(ByteArrayOutputStream out)
			throws HeaderByteException, TTransportException {
		byte[] preamble = "HTTP/".getBytes();
		for (byte expected : preamble) {
			// Bytes are read one at a time, so reading stops at the first byte that does not
			// match.
			trans_.readAll(buffer, 0, 1);
			if (buffer[0] != expected) {
				// The exception carries the byte that did not match.
				throw new HeaderByteException(buffer[0], TProtocolException.INVALID_DATA, "HTTP response must start with HTTP/");
			}
			out.write(buffer, 0, 1);
		}
		return 0;
	}
}
