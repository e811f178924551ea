/*
 * Routes every log call to the registered listeners as LoggerData records. Static overloads take a
 * tag on each call and produce static records. Instance overloads use the tag given to the
 * constructor and a count from ClassCounters, and produce instance records. Each level method
 * passes to one of four private log helpers, which build the record and hand it at once to every
 * listener in a map shared by the whole process. With no listener registered, each call still
 * builds a record and then nothing receives it.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import static com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level.ASSERTION;
import static com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level.DEBUG;
import static com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level.ERROR;
import static com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level.INFO;
import static com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level.VERBOSE;
import static com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level.WARNING;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.assaabloy.stg.cliq.android.common.Validate;
import com.assaabloy.stg.cliq.android.common.util.log.LoggerData.Level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Logger {

    /**
     * Keyed by listener name, so registering a name again replaces the listener instead of adding
     * a second one. The concurrent map lets registration, clearing and notification run on
     * different threads without a ConcurrentModificationException. It rejects a null name or
     * listener with a NullPointerException.
     */
    private static final Map<String, Listener> LISTENERS = new ConcurrentHashMap<>();
    /**
     * Tag shared by every dev overload, which all log at assertion level under it.
     */
    private static final String DEV_TAG = "#~#" + " #~#" + " #~#" + " Dev Log";

    private final String tag;
    /**
     * Obtained once at construction and stamped on every instance record. LoggerData requires it
     * to be greater than zero, so a value of zero or less makes every instance log call from this
     * logger throw.
     */
    private final int instanceCount;

    /**
     * Creates a new instance of the logger.
     *
     * @param owner The owner of the logger. Must not be {@code null}.
     * @param tag   The tag of the logger. Must not be {@code null} or empty string.
     */
    public Logger(@NonNull Object owner, @NonNull String tag) {
        Validate.notNull(owner);
        Validate.notEmpty(tag);
        this.tag = tag;
        // The owner object itself is not kept; only its class is passed to the counter.
        instanceCount = ClassCounters.incrementCount(owner.getClass());
    }

    /**
     * Adds a listener to receive logging events.
     *
     * <p>Use {@code name} as identifier of the listener; registering another listener with the
     * same name replaces the previous one.</p>
     *
     * @param name     The name of the listener. Must not be {@code null}.
     * @param listener The listener to add. Must not be {@code null}.
     */
    @VisibleForTesting
    public static void registerListener(@NonNull String name, @NonNull Listener listener) {
        LISTENERS.put(name, listener);
    }

    private static void notifyListeners(@NonNull LoggerData loggerData) {
        // Listeners run one after another on the calling thread, in the map's unspecified order.
        // If one throws, the exception reaches the code that logged and the remaining listeners
        // are not called.
        for (Listener listener : LISTENERS.values()) {
            listener.log(loggerData);
        }
    }

    /**
     * Static overloads name the tag on each call and produce records with no instance count. The
     * variants with a Throwable attach it as the record's reason.
     */
    public static void verbose(@NonNull String tag, @NonNull String message) {
        log(VERBOSE, tag, message);
    }

    public static void verbose(@NonNull String tag, @NonNull String message,
                               @NonNull Throwable reason) {
        log(VERBOSE, tag, message, reason);
    }

    /**
     * Instance overloads reuse the tag and count fixed in the constructor, so all output from one
     * logger carries the same tag and instance number.
     */
    public void verbose(@NonNull String message) {
        log(VERBOSE, message);
    }

    public void verbose(@NonNull String message, @NonNull Throwable reason) {
        log(VERBOSE, message, reason);
    }

    public static void debug(@NonNull String tag, @NonNull String message) {
        log(DEBUG, tag, message);
    }

    public static void debug(@NonNull String tag, @NonNull String message,
                             @NonNull Throwable reason) {
        log(DEBUG, tag, message, reason);
    }

    public void debug(@NonNull String message) {
        log(DEBUG, message);
    }

    public void debug(@NonNull String message, @NonNull Throwable reason) {
        log(DEBUG, message, reason);
    }

    public static void info(@NonNull String tag, @NonNull String message) {
        log(INFO, tag, message);
    }

    public static void info(@NonNull String tag, @NonNull String message,
                            @NonNull Throwable reason) {
        log(INFO, tag, message, reason);
    }

    public void info(@NonNull String message) {
        log(INFO, message);
    }

    public void info(@NonNull String message, @NonNull Throwable reason) {
        log(INFO, message, reason);
    }

    public static void warning(@NonNull String tag, @NonNull String message) {
        log(WARNING, tag, message);
    }

    public static void warning(@NonNull String tag, @NonNull String message,
                               @NonNull Throwable reason) {
        log(WARNING, tag, message, reason);
    }

    public void warning(@NonNull String message) {
        log(WARNING, message);
    }

    public void warning(@NonNull String message, @NonNull Throwable reason) {
        log(WARNING, message, reason);
    }

    public static void error(@NonNull String tag, @NonNull String message) {
        log(ERROR, tag, message);
    }

    public static void error(@NonNull String tag, @NonNull String message,
                             @NonNull Throwable reason) {
        log(ERROR, tag, message, reason);
    }

    public void error(@NonNull String message) {
        log(ERROR, message);
    }

    public void error(@NonNull String message, @NonNull Throwable reason) {
        log(ERROR, message, reason);
    }

    public static void assertion(@NonNull String tag, @NonNull String message) {
        log(ASSERTION, tag, message);
    }

    public static void assertion(@NonNull String tag, @NonNull String message,
                                 @NonNull Throwable reason) {
        log(ASSERTION, tag, message, reason);
    }

    public void assertion(@NonNull String message) {
        log(ASSERTION, message);
    }

    public void assertion(@NonNull String message, @NonNull Throwable reason) {
        log(ASSERTION, message, reason);
    }

    private static void log(@NonNull Level level, @NonNull String tag, @NonNull String message) {
        // Without a Throwable the record gets LoggerData's no-reason marker, so formatters print
        // no stack trace for it.
        notifyListeners(LoggerData.createStaticLoggerData(level, tag, message));
    }

    private static void log(@NonNull Level level, @NonNull String tag, @NonNull String message,
                            @NonNull Throwable reason) {
        notifyListeners(LoggerData.createStaticLoggerData(level, tag, message, reason));
    }

    private void log(@NonNull Level level, @NonNull String message) {
        // The record is validated as an instance record here, which is where a count below one
        // fails.
        notifyListeners(LoggerData.createInstanceLoggerData(level, tag, instanceCount, message));
    }

    private void log(@NonNull Level level, @NonNull String message,
                     @NonNull Throwable reason) {
        notifyListeners(LoggerData.createInstanceLoggerData(level, tag, instanceCount, message,
                reason));
    }

    @Deprecated
    public static void dev(@NonNull Object owner, @NonNull String methodName,
                           @NonNull Object message) {
        // Logs only message.toString(), at assertion level under the dev tag.
        assertion(DEV_TAG, message.toString());
    }

    @Deprecated
    public static void dev(@NonNull Object message) {
        assertion(DEV_TAG, message.toString());
    }

    @Deprecated
    public static void dev(@NonNull Object message, @NonNull Throwable reason) {
        assertion(DEV_TAG, message.toString(), reason);
    }

    /**
     * A listener, that receives logging information.
     */
    public interface Listener {

        /**
         * Notifies the listener that information needs to be logged.
         *
         * @param loggerData The data of the log. The data will not be {@code null}.
         */
        void log(@NonNull LoggerData loggerData);
    }

    /**
     * Callable only from tests!!!
     */
    @VisibleForTesting
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        /**
         * Removes all listeners.
         */
        @VisibleForTesting
        static void clearListeners() {
            // Empties the shared static map, so a test starts with no listeners left over from
            // earlier tests. This affects every logger in the process.
            LISTENERS.clear();
        }
    }
}
