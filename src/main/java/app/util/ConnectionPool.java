package app.util;

import net.melroro.Logger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bounded pool of named threads serving connections.
 */
public class ConnectionPool {
    private final String name;
    private ThreadPoolExecutor executor;

    public ConnectionPool(String name) {
        this.name = name;
    }

    /**
     * @param maxThreads at most this many connections are served at once
     * @param handler what to do when all threads are busy; null refuses the task
     * @param daemon whether the threads are daemon threads
     */
    public synchronized void init(int maxThreads, RejectedExecutionHandler handler, final boolean daemon) {
        // The counter restarts with every init, naming threads name-1, name-2 and so on.
        final AtomicInteger count = new AtomicInteger();
        // Core size 0 with a SynchronousQueue means no queuing. A task takes an idle thread or
        // starts a new one, up to maxThreads. Beyond that the handler runs. Idle threads end after
        // 60 seconds.
        executor = new ThreadPoolExecutor(0, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(daemon);
            return t;
        }, handler != null ? handler : new ThreadPoolExecutor.AbortPolicy());
    }

    public void execute(final String taskName, final Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error("ConnectionPool", name + ": task " + taskName + " failed", e);
            }
        });
    }
}
