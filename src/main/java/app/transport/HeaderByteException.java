package app.transport;

import org.apache.thrift.protocol.TProtocolException;

/**
 * Represent a protocol error where the wrong type of bytes was
 * found in the header data.
 *
 * The offending byte is kept in the byte member called headerByte.
 */
public class HeaderByteException extends TProtocolException{

	/**
	 * The byte that failed the header check.
	 */
	public byte headerByte;
	
	public HeaderByteException(byte b, int type, String message){
		super(type,message);
		headerByte = b;
	}
}
