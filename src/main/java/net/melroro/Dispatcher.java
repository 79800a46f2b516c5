package net.melroro;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on background threads named after the task.
 */
public class Dispatcher {
    private static final ExecutorService shared = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Dispatcher");
        // Daemon threads do not keep the JVM from exiting.
        t.setDaemon(true);
        return t;
    });

    public static void execute(final String name, final Runnable task) {
        shared.execute(() -> {
            // Pool threads are reused, so the name is set for each task and stays until the next
            // task runs.
            Thread.currentThread().setName(name);
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error("Dispatcher", "Task failed: " + name, e);
            }
        });
    }

    /** A single-threaded executor that keeps the order of its tasks. */
    public static ExecutorService newExecutor(final String name) {
        // Each call makes a new thread, which the caller must shut down.
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
