package app.transport;

import c.a.a.exception.WptException;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;

public class HttpRequestTransport extends HeaderTransport {


	/** attach to some existing transport - not the socket imp.
	 * @param transport
	 */
	public HttpRequestTransport(TTransport transport) {
		super(transport);
	}

	/**
	 * Checks only the first byte, P or G, then copies the request line through the second space
	 * plus 8 following bytes. Returns 0 so the blank-line search starts fresh.
	 */
	@Override
	protected int readHeader(ByteArrayOutputStream out)
			throws HeaderByteException, TTransportException {
		
		trans_.readAll(buffer, 0, 1); 
		if (buffer[0] != 'P' && buffer[0] != 'G'){
			throw new HeaderByteException(buffer[0], TProtocolException.INVALID_DATA,"HTTP request must start with POST or GET");
		}
		
		out.write(buffer, 0,1); // put the P or G into what we are tracking. 
		
		int count = 0;
		int spaceCount = 0;
		// Read until two spaces, at most 264 bytes.
		while (spaceCount != 2){
			trans_.readAll(buffer, 0, 1); 
			if (buffer[0] == ' ') ++spaceCount;
			out.write(buffer, 0, 1); 
			// More than 264 bytes before the second space throws with status 414.
			if (++count > 264) throw new WptException(414, "URI too long when reading HTTP header");
		}
		// read the protocol version that follows
		trans_.readAll(buffer, 0 , BUFFER_SIZE);
		out.write(buffer, 0, BUFFER_SIZE);
		
		return 0;
	}
	


}
