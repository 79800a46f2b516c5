/*
 * Exercises the connection header exchange of WhisperLinkTransport over real loopback sockets
 * while a platform is running. One test speaks raw HTTP to the platform's "local" router and reads
 * back the status line, then feeds a bad header to a server-side transport; the other pairs a
 * client and a server transport on a private ServerSocket. The client's open runs on a second
 * thread because it returns only once the server side has opened and flushed.
 */
package app.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import c.a.a.exception.WptException;
import c.a.a.platform.PlatformManager;
import c.a.a.platform.PlatformTestSupport;
import net.melroro.DeviceUtils;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WhisperLinkTransportTest {
    /**
     * Header line naming the device manager's service id, shared by the raw requests; CRLF ends
     * each header line and an empty line ends the request.
     */
    private static final String DEVICE_MANAGER = "x-amzn-svc-uuid:" + DeviceUtils.DEVICE_MANAGER_SID + "\r\n";

    private PlatformManager platform;

    @Before
    public void setUp() throws Exception {
        platform = PlatformTestSupport.startPlatform();
    }

    @After
    public void tearDown() {
        PlatformTestSupport.tearDown();
    }

    @Test
    public void serverRejectsBadRequests() throws Exception {
        // The router answers 400 to a request without the device name and type. (A request without
        // a service id or device uuid fails validation first, which is answered with 401.)
        int routerPort = platform.getStatus(false).getRoutes().get("local").getPort();
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), routerPort)) {
            // This request carries a service id and device uuid but no device name or type; only
            // the status line is compared.
            assertEquals("HTTP/1.0 400 Fail", exchange(socket,
                    "POST /whisperlink HTTP/1.0\r\n" + DEVICE_MANAGER + "x-amzn-dev-uuid:peer\r\n\r\n"));
        }
        // A version that is not a number: the server side fails with 601.
        try (ServerSocket listener = listen();
             Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), listener.getLocalPort())) {
            // The request is written before the server transport exists; the socket buffers it
            // until open reads it.
            socket.getOutputStream().write(("POST /whisperlink HTTP/1.0\r\n" + DEVICE_MANAGER
                    + "x-amzn-dev-uuid:peer\r\nx-amzn-svc-version:1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The server-side transport is built from the accepted socket only; openError returns
            // the WptException type its open throws.
            assertEquals(601, openError(new WhisperLinkTransport(new TSocket(listener.accept()), null, "local", true)));
        }
    }

    @Test
    public void serverReadTimeoutHeaderSetsTheServerSocketTimeout() throws Exception {
        try (ServerSocket listener = listen()) {
            // The client names the device manager and this device; the remaining arguments are
            // left null or 0.
            final WhisperLinkTransport client = new WhisperLinkTransport(new TSocket("127.0.0.1", listener.getLocalPort()),
                    null, DeviceUtils.getDeviceManagerDescription(), DeviceUtils.getLocalDevice(false), null, "local", null,
                    null, 0, null, null, null);
            // The timeout is sent in the client's header, and the assert below checks that the
            // server side set it on its own accepted socket: 4321 ms.
            client.setServerReadTimeout(4321);
            FutureTask<Void> opening = new FutureTask<Void>(() -> {
                client.open();
                return null;
            });
            // client.open runs on its own thread because it waits for the server's answer; called
            // inline it would block before accept is reached.
            new Thread(opening).start();
            TSocket accepted = new TSocket(listener.accept());
            WhisperLinkTransport server = new WhisperLinkTransport(accepted, null, "local", true);
            server.open();
            assertEquals(4321, accepted.getSocket().getSoTimeout());
            // flush sends the server's answer so the client's open can return; get waits at most 5
            // seconds and rethrows any failure from open.
            server.flush();
            opening.get(5, TimeUnit.SECONDS);
            client.close();
            server.close();
        }
    }

    private static ServerSocket listen() throws Exception {
        // Port 0 for a free port, backlog 1, bound to loopback only.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    /** Writes the request and reads the status line of the answer. */
    private static String exchange(Socket socket, String request) throws Exception {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte up to the first '\r' or end of stream, so "HTTP/1.0 400 Fail\r\n..."
        // yields "HTTP/1.0 400 Fail".
        for (int b = in.read(); b >= 0 && b != '\r'; b = in.read()) {
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    /**
     * An open that succeeds fails the test with "opened"; any exception other than WptException
     * fails it with the cause attached. The final return 0 only exists because fail always throws.
     */
    private static int openError(TTransport transport) {
        try {
            transport.open();
            fail("opened");
        } catch (Exception e) {
            if (!(e instanceof WptException)) {
                throw new AssertionError(e);
            }
            return ((WptException) e).getType();
        }
        return 0;
    }
}
