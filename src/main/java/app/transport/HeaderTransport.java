package app.transport;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public abstract class HeaderTransport extends l.a.a.n.i_2{
	
	protected final static int BUFFER_SIZE = 8;
	protected final byte[] buffer =  new byte[BUFFER_SIZE];

	
	/** attach to some existing transport - not the socket imp.
	 * @param i
	 */
	public HeaderTransport(l.a.a.p.e_2 i){
		super(i);
	}
	
	/**
	 * Delegates to the long writer, so it always throws.
	 */
	@Override
	public void a(double dub) { a(Double.doubleToLongBits(dub));}

	@Override
	public void a(int i) throws l.a.a.n.j_2 { throw new l.a.a.n.j_2(5, "Cannot write i32 to headers"); }

	@Override
	public void a(long lon)  { throw throwUnchecked(new l.a.a.n.j_2(5, "Cannot write i64 to headers")); }

	@Override
	public void a(String str) throws l.a.a.h_2  {
		try 
		{
			// Limit counts chars before encoding, so the written bytes can exceed 8192 for
			// non-ASCII text.
			if (str.length() > 8192)
				throw new l.a.a.h_2("String write contains more than max chars. Size:" + str.length() + ". Max:" + 8192);
		
			byte[] body = str.getBytes("UTF-8");
			a.c(body, 0, body.length);
		}catch (UnsupportedEncodingException ex){
			throw new l.a.a.h_2("JVM does not support UTF-8"); 
		}
	}

	@Override
	public void a(l.a.a.n.d_2 list) {}

	@Override
	public void a(l.a.a.n.f_2 map) {}

	@Override
	public void a(l.a.a.n.g_2 message) {}

	@Override
	public void a(l.a.a.n.h_2 set) {}

	@Override
	public void a(l.a.a.n.n tStruct) {}

	@Override
	public void a(short i) throws l.a.a.n.j_2 { throw new l.a.a.n.j_2(5, "Cannot write i16 to headers");}

	@Override
	public void a(boolean bln) throws l.a.a.n.j_2{ throw new l.a.a.n.j_2(5, "Cannot write boolean to headers");}

	@Override
	public void A() {}

	@Override
	public byte[] b() throws l.a.a.n.j_2 { throw new l.a.a.n.j_2(5, "Cannot read binary data from headers");}

	@Override
	public boolean c() throws l.a.a.n.j_2 { throw new l.a.a.n.j_2(5, "Cannot read boolean from headers");}

	@Override
	public byte d() throws l.a.a.n.j_2 { throw new l.a.a.n.j_2(5, "Cannot read byte from headers");}

	@Override
	public double e() { return Double.longBitsToDouble(j()); }

	@Override
	public l.a.a.n.d_2 f() {return null;}

	@Override
	public void g() {}

	@Override
	public short h() throws l.a.a.n.j_2  { throw new l.a.a.n.j_2(5, "Cannot read i16 from headers"); }

	@Override
	public int i() throws l.a.a.n.j_2 { throw new l.a.a.n.j_2(5, "Cannot read i32 from headers"); }

	@Override
	public long j() { throw throwUnchecked(new l.a.a.n.j_2(5, "Cannot read i64 from headers")); }

	@Override
	public l.a.a.n.f_2 k() { return null;}

	@Override
	public void l() {}

	@Override
	public l.a.a.n.g_2 m() {return null;}

	@Override
	public void n() {}

	@Override
	public l.a.a.n.h_2 o() {return null;}

	@Override
	public void p() {}

	@Override
	public l.a.a.n.m_2 q() {return null;}

	@Override
	public void r() {}

	/**
	 * Reads a header through the first blank line and returns it as UTF-8, including the
	 * terminating CRLFCRLF.
	 */
	@Override
	public String s() throws l.a.a.h_2 { 
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream(200);
			int firstCr = readHeader(out);
			readUntilBlankLine(out,firstCr);
			return out.toString("UTF-8");
		}catch (UnsupportedEncodingException ex){

			throw new l.a.a.h_2("JVM does not support UTF-8"); 
		}

	}

	@Override
	public l.a.a.n.n t() { return new l.a.a.n.n();	}

	@Override
	public void u() {}

	@Override
	public void v() {}

	@Override
	public void w() {}

	@Override
	public void x() {}

	@Override
	public void y() {}

	@Override
	public void z() {}
	
	protected abstract int readHeader(ByteArrayOutputStream out) throws l.a.a.n.j_2, l.a.a.p.f_2 ;
	
	/**
	 * State machine looking for CRLF CRLF. The state starts at the value readHeader returns. At
	 * most 8192 further bytes are read; reaching the limit throws.
	 */
	private void readUntilBlankLine(ByteArrayOutputStream out, int state) throws l.a.a.h_2 {

		final int WAITING_FOR_NEW_CR = 0;
		final int WAITING_FOR_N = 1;
		final int WAITING_FOR_CR = 2;
		final int WAITING_FOR_N_AFTER_CR = 3;
		for (int i = 0; i < 8192; ++i){
			a.b(buffer,0,1);
			out.write(buffer, 0, 1);
			switch (state){
			// In every state a non-matching byte resets to waiting for a new CR, so a lone CR or
			// LF never ends the header.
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
				throw new l.a.a.h_2("Unknown state reading header");
			}
		}
		throw new l.a.a.n.j_2(1,"Header data too long.");
	}

	// Rethrows a checked exception from methods that declare none.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable error) throws T {
		throw (T) error;
	}

}
