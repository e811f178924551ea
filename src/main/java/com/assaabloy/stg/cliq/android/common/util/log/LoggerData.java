/*
 * Immutable record of one log call: its level, tag, message, optional Throwable, creation time and
 * the id of the creating thread, plus either a static marker or an instance count. Four factory
 * methods are the only way to build one. The variants without a Throwable substitute a shared
 * marker, so the reason field is never null. Getters that do not fit a record's kind throw
 * UnsupportedOperationException, so callers check isStaticLog or hasReason first. Level orders
 * severities for threshold checks.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.assaabloy.stg.cliq.android.common.Validate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LoggerData {

    /**
     * Marker meaning "no reason". The anonymous subclass does not override equals, so hasReason
     * compares by identity and no caller-supplied Throwable can be mistaken for it.
     */
    private static final Throwable NO_REASON = new Throwable() {};

    private final Date timestamp;
    private final Level level;
    private final String tag;
    private final boolean staticLog;
    private final int instanceCount;
    private final String message;
    private final Throwable reason;
    private final long threadId;

    private LoggerData(@NonNull Level level, @NonNull String tag, boolean staticLog,
                       int instanceCount, @NonNull String message, @NonNull Throwable reason) {
        // Taken before validation, so it records when the entry was requested, not when the checks
        // finished.
        timestamp = new Date();

        Validate.notNull(level);
        // An empty or null tag is rejected here for both static and instance records.
        Validate.notEmpty(tag);
        Validate.notNull(reason);
        this.level = level;
        this.tag = tag;
        this.staticLog = staticLog;
        this.instanceCount = instanceCount;
        // String.valueOf turns a null message into the text "null" instead of failing.
        this.message = String.valueOf(message);
        this.reason = reason;

        // Logger notifies listeners synchronously, so this is the thread that made the log call;
        // formatters later compare it with the main thread.
        threadId = Thread.currentThread().getId();
    }

    static LoggerData createStaticLoggerData(@NonNull Level level, @NonNull String tag,
                                             @NonNull String message) {
        return createStaticLoggerData(level, tag, message, NO_REASON);
    }

    static LoggerData createStaticLoggerData(@NonNull Level level, @NonNull String tag,
                                             @NonNull String message, @NonNull Throwable reason) {
        // Static records store 0 as their count, but getInstanceCount never exposes it because it
        // throws for static records.
        return new LoggerData(level, tag, true, 0, message,
                reason);
    }

    static LoggerData createInstanceLoggerData(@NonNull Level level, @NonNull String tag,
                                               int instanceCount, @NonNull String message) {
        return createInstanceLoggerData(level, tag, instanceCount, message, NO_REASON);
    }

    static LoggerData createInstanceLoggerData(@NonNull Level level, @NonNull String tag,
                                               int instanceCount, @NonNull String message,
                                               @NonNull Throwable reason) {
        // Only positive counts pass: 1 is accepted, while 0 or -1 throws here before any record is
        // built.
        Validate.isTrue(instanceCount > 0, "The instance count must be greater than 0.");
        return new LoggerData(level, tag, false, instanceCount, message,
                reason);
    }

    String getTimestamp(String format) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and records
        // may be formatted on several threads. Locale.ROOT keeps digits and symbols independent of
        // the device locale; the default time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ROOT);
        return sdf.format(timestamp);
    }

    Level getLevel() {
        return level;
    }

    boolean isAtLeastLevel(@NonNull Level otherLevel) {
        return level.isAtLeast(otherLevel);
    }

    String getTag() {
        return tag;
    }

    boolean isStaticLog() {
        return staticLog;
    }

    int getInstanceCount() {
        if (staticLog) {
            throw new UnsupportedOperationException(
                    "Cannot get instance count for static log data.");
        }

        return instanceCount;
    }

    String getMessage() {
        return message;
    }

    boolean hasReason() {
        // Identity comparison with the marker, so only records built through the no-reason
        // factories report false.
        return !NO_REASON.equals(reason);
    }

    @NonNull
    Throwable getReason() {
        if (!hasReason()) {
            throw new UnsupportedOperationException("Cannot get reason for log data without reason.");
        }

        return reason;
    }

    long getThreadId() {
        return threadId;
    }

    enum Level {

        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        ASSERTION;

        boolean isAtLeast(@NonNull Level otherLevel) {
            Validate.notNull(otherLevel);

            // Relies on declaration order. For example, WARNING (ordinal 3) is at least INFO
            // (ordinal 2), INFO is not at least WARNING, and every level is at least itself.
            // Reordering the constants changes every threshold check.
            return ordinal() >= otherLevel.ordinal();
        }
    }

    /**
     * Callable only from tests!!!
     */
    @VisibleForTesting
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        /**
         * Exposes the package-private factories to tests under one clearly marked holder.
         */
        @NonNull
        @VisibleForTesting
        static LoggerData createStaticLoggerData(@NonNull Level level, @NonNull String tag,
                                                 @NonNull String message) {
            return LoggerData.createStaticLoggerData(level, tag, message);
        }

        @NonNull
        @VisibleForTesting
        static LoggerData createStaticLoggerData(@NonNull Level level, @NonNull String tag,
                                                 @NonNull String message,
                                                 @NonNull Throwable reason) {
            return LoggerData.createStaticLoggerData(level, tag, message,
                    reason);
        }

        @NonNull
        @VisibleForTesting
        static LoggerData createInstanceLoggerData(@NonNull Level level, @NonNull String tag,
                                                   int instanceCount,
                                                   @NonNull String message) {
            return LoggerData.createInstanceLoggerData(level, tag, instanceCount, message);
        }

        @NonNull
        @VisibleForTesting
        static LoggerData createInstanceLoggerData(@NonNull Level level, @NonNull String tag,
                                                   int instanceCount,
                                                   @NonNull String message,
                                                   @NonNull Throwable reason) {
            return LoggerData.createInstanceLoggerData(level, tag, instanceCount, message,
                    reason);
        }
    }
}
