/*
 * Adapts Thrift's TProtocol interface to raw text headers: writeString puts UTF-8 bytes straight
 * onto the transport, and readString collects one header block. Almost every other write and read
 * either throws NOT_IMPLEMENTED, does nothing or returns null. On a read, the subclass's
 * readHeader consumes and checks the opening bytes and returns a starting state.
 * readUntilBlankLine then copies bytes until it sees CR LF CR LF. Both steps append to the same
 * output stream and share the 8-byte buffer field.
 */
package app.transport;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import java.nio.ByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public abstract class HeaderTransport extends TProtocol{
	
	/**
	 * Eight bytes, which is also the exact count that HttpRequestTransport reads in one call for
	 * the protocol version.
	 */
	protected final static int BUFFER_SIZE = 8;
	protected final byte[] buffer =  new byte[BUFFER_SIZE];

	
	/** attach to some existing transport - not the socket imp.
	 * @param transport
	 */
	public HeaderTransport(TTransport transport){
		super(transport);
	}
	
	/**
	 * writeI64 always throws, so writing a double also always fails.
	 */
	@Override
	public void writeDouble(double dub) { writeI64(Double.doubleToLongBits(dub));}

	@Override
	public void writeI32(int i) throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write i32 to headers"); }

	@Override
	public void writeI64(long lon)  { throw throwUnchecked(new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write i64 to headers")); }

	@Override
	public void writeString(String str) throws TException  {
		try 
		{
			// The limit counts String.length() UTF-16 units, so the encoded UTF-8 byte count can
			// exceed 8192.
			if (str.length() > 8192)
				throw new TException("String write contains more than max chars. Size:" + str.length() + ". Max:" + 8192);
		
			byte[] body = str.getBytes("UTF-8");
			// Writes no length prefix or terminator, so the caller supplies any CR LF separators
			// itself.
			trans_.write(body, 0, body.length);
		}catch (UnsupportedEncodingException ex){
			throw new TException("JVM does not support UTF-8"); 
		}
	}

	@Override
	public void writeListBegin(TList list) {}

	@Override
	public void writeMapBegin(TMap map) {}

	@Override
	public void writeMessageBegin(TMessage message) {}

	@Override
	public void writeSetBegin(TSet set) {}

	@Override
	public void writeStructBegin(TStruct tStruct) {}

	@Override
	public void writeFieldBegin(TField field) {}

	@Override
	public void writeI16(short i) throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write i16 to headers");}

	@Override
	public void writeBool(boolean bln) throws TProtocolException{ throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write boolean to headers");}

	@Override
	public void writeStructEnd() {}

	@Override
	public void writeByte(byte b) throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write byte to headers");}

	@Override
	public void writeBinary(ByteBuffer buf) throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write binary data to headers");}

	@Override
	public int getMinSerializedSize(byte type) { return 0; }

	@Override
	public ByteBuffer readBinary() throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read binary data from headers");}

	@Override
	public boolean readBool() throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read boolean from headers");}

	@Override
	public byte readByte() throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read byte from headers");}

	/**
	 * readI64 always throws, so this read always fails too.
	 */
	@Override
	public double readDouble() { return Double.longBitsToDouble(readI64()); }

	/**
	 * Callers reading a list, map, message, set or field get null rather than a header value.
	 */
	@Override
	public TList readListBegin() {return null;}

	@Override
	public void readListEnd() {}

	@Override
	public short readI16() throws TProtocolException  { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read i16 from headers"); }

	@Override
	public int readI32() throws TProtocolException { throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read i32 from headers"); }

	@Override
	public long readI64() { throw throwUnchecked(new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read i64 from headers")); }

	@Override
	public TMap readMapBegin() { return null;}

	@Override
	public void readMapEnd() {}

	@Override
	public TMessage readMessageBegin() {return null;}

	@Override
	public void readMessageEnd() {}

	@Override
	public TSet readSetBegin() {return null;}

	@Override
	public void readSetEnd() {}

	@Override
	public TField readFieldBegin() {return null;}

	@Override
	public void readFieldEnd() {}

	@Override
	public String readString() throws TException { 
		try{
			// The initial capacity of 200 only sizes the buffer. Longer headers grow it.
			ByteArrayOutputStream out = new ByteArrayOutputStream(200);
			// Passing the state returned by readHeader lets the scan resume mid-pattern. For
			// example, 0 means no CR has been seen yet.
			int startState = readHeader(out);
			readUntilBlankLine(out,startState);
			return out.toString("UTF-8");
		}catch (UnsupportedEncodingException ex){

			throw new TException("JVM does not support UTF-8"); 
		}

	}

	/**
	 * Returns an empty struct so a generated reader can proceed to readFieldBegin.
	 */
	@Override
	public TStruct readStructBegin() { return new TStruct();	}

	@Override
	public void readStructEnd() {}

	@Override
	public void writeFieldEnd() {}

	@Override
	public void writeFieldStop() {}

	@Override
	public void writeListEnd() {}

	@Override
	public void writeMapEnd() {}

	@Override
	public void writeMessageEnd() {}

	@Override
	public void writeSetEnd() {}
	
	/**
	 * Must copy every byte it consumes into out and return a state from 0 to 3. Any other value
	 * makes readUntilBlankLine throw.
	 */
	protected abstract int readHeader(ByteArrayOutputStream out) throws TProtocolException, TTransportException ;
	
	private void readUntilBlankLine(ByteArrayOutputStream out, int state) throws TException {

		final int WAITING_FOR_NEW_CR = 0;
		final int WAITING_FOR_N = 1;
		final int WAITING_FOR_CR = 2;
		final int WAITING_FOR_N_AFTER_CR = 3;
		// Caps the bytes read after readHeader at 8192, so a header that never ends fails instead
		// of growing without limit.
		for (int i = 0; i < 8192; ++i){
			// readAll blocks until one byte arrives or throws TTransportException. The byte is
			// appended before the state check, so the returned string ends with the blank-line
			// bytes.
			trans_.readAll(buffer,0,1);
			out.write(buffer, 0, 1);
			// Example for the input CR LF CR LF starting at 0: CR moves to 1, LF to 2, CR to 3,
			// and the final LF returns. A stray byte in the middle drops back to 0.
			switch (state){
			case WAITING_FOR_N_AFTER_CR:
				if (buffer[0] == '\n') return;
				state = WAITING_FOR_NEW_CR;
				break;
			case WAITING_FOR_NEW_CR:
				if (buffer[0] == '\r')
					state = WAITING_FOR_N;
				else
					state = WAITING_FOR_NEW_CR;
				break;
			case WAITING_FOR_N:
				if (buffer[0] == '\n')
					state = WAITING_FOR_CR;
				else
					state = WAITING_FOR_NEW_CR;
				break;
			case WAITING_FOR_CR:
				if (buffer[0] == '\r')
					state = WAITING_FOR_N_AFTER_CR;
				else
					state = WAITING_FOR_NEW_CR;
				break;
			default:
				throw new TException("Unknown state reading header");
			}
		}
		throw new TProtocolException(TProtocolException.INVALID_DATA,"Header data too long.");
	}

	// Rethrows a checked exception from methods that declare none.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable error) throws T {
		// Because generics are erased, the cast is unchecked and the exception is thrown as-is.
		// The RuntimeException return type lets callers write "throw throwUnchecked(...)", so the
		// compiler sees that the method ends there.
		throw (T) error;
	}

}
