package net.melroro;

/**
 * Static logging front end; lines and metrics go to the installed Metrics sink.
 */
public class Logger {
    public static final String CACHE_CLIENT_FAILURE_PREFIX = "CACHE_CLIENT_FAILURE_";

    /** Debug lines are logged even for a non-debuggable application when set. */
    public static volatile boolean forceDebug = false;

    /**
     * Every method reads the sink once into a local, so a concurrent setMetrics cannot change it
     * between the null check and the call.
     */
    private static volatile Metrics sink;

    /**
     * Receiver of log lines, events and metrics.
     */
    public interface Metrics {
        enum EventKind { PERF }

        enum MetricKind { COUNTER, RECORD, START_TIMER, STOP_TIMER, REMOVE_TIMER }

        enum Phase { START, END }

        interface MetricEvent {
        }

        void logEvent(String tag, String name, String message, EventKind kind);

        MetricEvent createEvent();

        void recordMetric(MetricEvent event, String name, MetricKind kind, double value);

        void error(String tag, String message, Throwable t);

        void warn(String tag, String message, Throwable t);

        void info(String tag, String message, Throwable t);

        void debug(String tag, String message, Throwable t);
    }

    /**
     * Null turns all logging and metrics off; every call is then dropped.
     */
    public static void setMetrics(Metrics metrics) {
        sink = metrics;
    }

    public static void verbose(String tag, String message) {
        // There is no separate verbose level, so these lines go to debug.
        debug(tag, message, null);
    }

    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        Metrics m = sink;
        if (m != null) {
            m.debug(tag, message, t);
        }
    }

    public static void info(String tag, String message) {
        Metrics m = sink;
        if (m != null) {
            m.info(tag, message, null);
        }
    }

    public static void warning(String tag, String message) {
        warning(tag, message, null);
    }

    public static void warning(String tag, String message, Throwable t) {
        Metrics m = sink;
        if (m != null) {
            m.warn(tag, message, t);
        }
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        Metrics m = sink;
        if (m != null) {
            m.error(tag, message, t);
        }
    }

    public static Metrics.MetricEvent newMetrics() {
        Metrics m = sink;
        // Null when no sink is installed; recordMetric simply passes the event on.
        return m != null ? m.createEvent() : null;
    }

    public static void recordMetric(Metrics.MetricEvent event, String name, Metrics.MetricKind kind, double value) {
        Metrics m = sink;
        if (m != null) {
            m.recordMetric(event, name, kind, value);
        }
    }

    public static void perf(String tag, String name, String message, Metrics.Phase phase) {
        Metrics m = sink;
        if (m != null) {
            // The phase is appended to the message, for example "load START".
            m.logEvent(tag, name, message + " " + phase, Metrics.EventKind.PERF);
        }
    }
}
