package c.a.a.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import net.melroro.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends log output to the Android log under one tag and drops all events and metrics.
 */
public class PlatformLogger implements Logger.Metrics {

    private static final String LOG_TAG = "WhisperLink";
    private final boolean debugEnabled;

    /**
     * Public constructor
     *
     * @param context Application context.
     */
    public PlatformLogger(Context context) {
        // Read once, so a change to the debuggable flag is seen only by a new logger.
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void logEvent(String tag, String name, String message, Logger.Metrics.EventKind eventKind) {
        // Events are not reported.
    }

    /**
     * Callers must handle a null event, because metrics are never created.
     */
    @Override
    public Logger.Metrics.MetricEvent createEvent() {
        // Metrics are not reported.
        return null;
    }

    @Override
    public void recordMetric(Logger.Metrics.MetricEvent event, String name, Logger.Metrics.MetricKind metricKind, double value) {
        // Metrics are not reported.
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(LOG_TAG, String.format("%s - %s", tag, message), throwable);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        Log.w(LOG_TAG, String.format("%s - %s", tag, message), throwable);

    }

    @Override
    public void info(String tag, String message, Throwable throwable) {
        Log.i(LOG_TAG, String.format("%s - %s", tag, message), throwable);
    }

    /**
     * Logs at debug level only when the application is debuggable or debug logging is forced.
     */
    @Override
    public void debug(String tag, String message, Throwable t) {
        // The forced flag is checked on every call, so it can be switched on at runtime without
        // rebuilding the logger.
        if (debugEnabled || Logger.forceDebug) {
            Log.d(LOG_TAG, String.format("%s - %s", tag, message), t);
        }
    }

    /**
     * Creates the map holding the platform's service features.
     */
    public Map<Class<? extends ServiceFeature>, ServiceFeature> createServiceMap() {
        // A plain HashMap is not thread-safe, so filling it must finish before other threads read
        // it.
        return new HashMap<Class<? extends ServiceFeature>, ServiceFeature>();
    }
}
