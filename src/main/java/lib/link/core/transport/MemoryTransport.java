/*
 * Connects Thrift clients and servers inside one process. When a server listens, it publishes
 * itself by sid in a static map. A client's open looks the server up, builds a request pipe and a
 * response pipe, and queues a server-side connection with the two pipes swapped, which accept then
 * hands out. Each pipe is a queue of copied byte chunks, and closing it enqueues an end marker.
 * Closing a server unpublishes it, wakes accept and ends the connections it accepted; a server
 * must listen before clients open.
 */
package lib.link.core.transport;

import app.transport.InternalTransport;
import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The "memory" channel: in-process pipes between a client and the server transport of a service
 * id.
 */
public class MemoryTransport implements InternalTransport {
    /**
     * Compared by identity, so a zero-length write, which queues its own empty array, is never
     * taken for the end marker.
     */
    private static final byte[] EOF = new byte[0];

    /**
     * Shared by every instance; a later listen under the same sid replaces the entry.
     */
    private static final Map<String, Server> servers = new ConcurrentHashMap<String, Server>();

    @Override
    public String getChannelId() {
        return "memory";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // The map is static, so this closes every published server, including those listened on
        // through other instances.
        for (Server server : servers.values()) {
            server.close();
        }
    }

    @Override
    public TTransport getClientTransport(String sid, int timeout) {
        return new Client(sid, timeout);
    }

    @Override
    public TServerTransport getServerTransport(String sid, int timeout) {
        return new Server(sid, timeout);
    }

    /** One direction of a connection. */
    private static class Pipe {
        private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
        /**
         * The chunk being read and the offset into it; read is synchronized so one reader at a
         * time advances them, while write relies only on the queue.
         */
        private byte[] current;
        private int pos;
        private volatile boolean closed;

        void write(byte[] buf, int off, int len) throws TTransportException {
            if (closed) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Pipe closed");
            }
            // Copied because the caller may reuse its buffer once write returns.
            byte[] chunk = new byte[len];
            System.arraycopy(buf, off, chunk, 0, len);
            chunks.add(chunk);
        }

        void close() {
            closed = true;
            // The marker wakes a reader blocked on the queue, which reports end of file after the
            // earlier chunks are drained.
            chunks.add(EOF);
        }

        /**
         * Returns at most the rest of one chunk: a 10-byte chunk read with len 4 gives 4, 4, then
         * 2 bytes before the next chunk is taken. A positive timeout bounds the wait for a chunk;
         * zero or less waits forever.
         */
        synchronized int read(byte[] buf, int off, int len, int timeout) throws TTransportException {
            if (current == null || pos == current.length) {
                try {
                    current = timeout > 0 ? chunks.poll(timeout, TimeUnit.MILLISECONDS) : chunks.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new TTransportException(TTransportException.UNKNOWN, e);
                }
                pos = 0;
                if (current == null) {
                    throw new TTransportException(TTransportException.TIMED_OUT, "Read timed out");
                }
                if (current == EOF) {
                    // Put back so every later read also reports end of file instead of blocking.
                    chunks.add(EOF);
                    throw new TTransportException(TTransportException.END_OF_FILE, "Peer closed the pipe");
                }
            }
            int n = Math.min(len, current.length - pos);
            System.arraycopy(current, pos, buf, off, n);
            pos += n;
            return n;
        }
    }

    /** One end of a connection. */
    private static class Connection extends TTransport {
        private Pipe in;
        private Pipe out;
        protected final int timeout;

        Connection(Pipe in, Pipe out, int timeout) {
            this.in = in;
            this.out = out;
            this.timeout = timeout;
        }

        @Override
        public boolean isOpen() {
            // False for an unopened client and once this side has closed its outgoing pipe; the
            // null check keeps out from being read when both pipes are null.
            return in != null && !out.closed;
        }

        @Override
        public void open() throws TTransportException {
        }

        /**
         * Closes only the outgoing direction: the peer reads the remaining chunks and then end of
         * file, while this side can still read.
         */
        @Override
        public void close() {
            if (out != null) {
                out.close();
            }
        }

        /** Ends both directions, as a stopped server does to the connections it serves. */
        void end() {
            if (in != null) {
                in.close();
            }
            close();
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            if (in == null) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Not open");
            }
            return in.read(buf, off, len, timeout);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws TTransportException {
            if (out == null) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Not open");
            }
            out.write(buf, off, len);
        }

        @Override
        public TConfiguration getConfiguration() {
            return TConfiguration.DEFAULT;
        }

        @Override
        public void updateKnownMessageSize(long size) {
        }

        @Override
        public void checkReadBytesAvailable(long numBytes) {
        }
    }

    private static class Client extends Connection {
        private final String sid;

        Client(String sid, int timeout) {
            super(null, null, timeout);
            this.sid = sid;
        }

        @Override
        public void open() throws TTransportException {
            Server server = servers.get(sid);
            if (server == null) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Connection refused: no memory server for " + sid);
            }
            // The request pipe is this client's out and the server connection's in, and the
            // response pipe the reverse; the server side uses the server's timeout.
            Pipe request = new Pipe();
            Pipe response = new Pipe();
            server.pending.add(new Connection(request, response, server.timeout));
            super.in = response;
            super.out = request;
        }
    }

    private static class Server extends TServerTransport {
        private final String sid;
        private final int timeout;
        private final BlockingQueue<Connection> pending = new LinkedBlockingQueue<Connection>();
        private final Set<Connection> accepted = new HashSet<Connection>();
        private boolean closed;
        /**
         * Shared marker queued on close to wake accept; ending it does nothing, as both its pipes
         * are null.
         */
        private static final Connection CLOSED = new Connection(null, null, 0);

        Server(String sid, int timeout) {
            this.sid = sid;
            this.timeout = timeout;
        }

        @Override
        public void listen() {
            servers.put(sid, this);
        }

        @Override
        public TTransport accept() throws TTransportException {
            try {
                Connection c = pending.take();
                synchronized (this) {
                    // This check runs under the same lock as close, so no connection joins
                    // accepted after close has ended them. The marker is put back so later accept
                    // calls fail too, and a real connection taken after close is ended so its
                    // client reads end of file.
                    if (c == CLOSED || closed) {
                        pending.add(CLOSED);
                        c.end();
                        throw new TTransportException(TTransportException.NOT_OPEN, "Server closed");
                    }
                    // Drops connections that have closed their outgoing side, so the set holds
                    // only those that close may still need to end.
                    accepted.removeIf(ended -> !ended.isOpen());
                    accepted.add(c);
                }
                return c;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TTransportException(TTransportException.UNKNOWN, e);
            }
        }

        @Override
        public void interrupt() {
            close();
        }

        @Override
        public synchronized void close() {
            closed = true;
            // Removes the entry only while it still maps to this server, so a newer server under
            // the same sid stays published.
            servers.remove(sid, this);
            pending.add(CLOSED);
            for (Connection c : accepted) {
                c.end();
            }
        }
    }
}
