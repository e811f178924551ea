/*
 * Turns a LoggerData into one text entry made of a timestamp, a one-letter level, the tag,
 * bracketed thread and instance info, the message, and the full stack trace with its causes when a
 * reason is present. The thread shows as M when it matches the main looper's thread, whose id is
 * looked up once and cached; any other thread shows its numeric id. A test hook overrides the
 * cached main-thread id.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Locale;

final class LoggerDataFormatter {

    /**
     * "SSS" pads milliseconds to three digits, so 5 ms appears as ".005" and 50 ms as
     * ".050".
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * The platform line separator followed by four spaces; every stack frame line and every Caused
     * by line begins with it.
     */
    private static final String CAUSE_NEW_INDENTED_LINE =
            String.format("%n%s", "    ");
    private static final String CAUSE_AT = "        at ";
    private static final String CAUSE_CAUSED_BY = " Caused by: ";

    /**
     * Stays null until a main looper exists, so the lookup is retried on later calls until it
     * succeeds.
     */
    private static Long mainThreadId;

    private LoggerDataFormatter() {
    }

    static String format(@NonNull LoggerData loggerData) {
        // For example, a WARNING from an instance logger with count 3, logged on the main thread,
        // gives "<timestamp> W/Tag: [I=3, T=M] text", followed by the trace lines when a reason
        // exists.
        return String.format(Locale.ROOT, "%s %s/%s: %s %s%s",
                loggerData.getTimestamp(TIMESTAMP_FORMAT),
                getLevelString(loggerData),
                loggerData.getTag(),
                getMetaInfo(loggerData),
                loggerData.getMessage(),
                getFullStackTrace(loggerData));
    }

    /**
     * Synchronized so that threads formatting at the same moment read and fill the cache
     * consistently.
     */
    private synchronized static Long getMainThreadId() {
        if (mainThreadId == null) {
            Looper mainLooper = Looper.getMainLooper();
            mainThreadId = mainLooper == null ? null : mainLooper.getThread().getId();
        }

        return mainThreadId;
    }


    @VisibleForTesting
    @NonNull
    static String getLevelString(@NonNull LoggerData loggerData) {
        String levelString;
        switch (loggerData.getLevel()) {
            case VERBOSE:
                levelString = "V";
                break;
            case DEBUG:
                levelString = "D";
                break;
            case INFO:
                levelString = "I";
                break;
            case WARNING:
                levelString = "W";
                break;
            case ERROR:
                levelString = "E";
                break;
            case ASSERTION:
                levelString = "A";
                break;
            default:
                // Only reached if a Level constant lacks a case here; a new level must be added to
                // this switch or formatting it throws.
                throw new IllegalStateException();
        }

        return levelString;
    }

    @NonNull
    private static String getFullStackTrace(@NonNull LoggerData loggerData) {
        if (loggerData.hasReason()) {
            final StringBuilder builder = new StringBuilder();
            // Puts the trace on a new indented line after the message.
            builder.append(CAUSE_NEW_INDENTED_LINE);
            appendStackTraceRecursively(builder, loggerData.getReason());
            return builder.toString();
        } else {
            return "";
        }
    }

    private static void appendStackTraceRecursively(@NonNull StringBuilder builder,
                                                    @NonNull Throwable throwable) {

        // Throwable.toString gives the class name and message; then each frame follows on its own
        // line, indented four spaces plus eight more from CAUSE_AT.
        builder.append(throwable);
        for (StackTraceElement stackTraceElement : getStackTrace(throwable)) {
            builder.append(CAUSE_NEW_INDENTED_LINE)
                    .append(CAUSE_AT)
                    .append(stackTraceElement);
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            builder.append(CAUSE_NEW_INDENTED_LINE)
                    .append(CAUSE_CAUSED_BY);
            // Recurses down the cause chain, and each cause prints all of its own frames.
            appendStackTraceRecursively(builder, cause);
        }
    }

    @NonNull
    private static StackTraceElement[] getStackTrace(@NonNull Throwable throwable) {
        try {
            return throwable.getStackTrace();
        } catch (NullPointerException e) {
            // Fall back to an empty stack trace if the throwable cannot provide one.
            return new StackTraceElement[0];
        }
    }

    @VisibleForTesting
    @NonNull
    static String getMetaInfo(@NonNull LoggerData loggerData) {
        // Static records omit the instance count because getInstanceCount throws for them.
        if (loggerData.isStaticLog()) {
            return String.format(Locale.ROOT, "[T=%s]",
                    getThreadValue(loggerData.getThreadId()));
        } else {
            return String.format(Locale.ROOT, "[I=%d, T=%s]", loggerData.getInstanceCount(),
                    getThreadValue(loggerData.getThreadId()));
        }
    }

    @NonNull
    private static String getThreadValue(long threadId) {
        // Resolved per entry; while the main thread id is unknown, every thread, including the
        // main one, shows as its number.
        final Long mainThreadId = getMainThreadId();
        if (mainThreadId != null && mainThreadId.equals(threadId)) {
            return "M";
        } else {
            return String.valueOf(threadId);
        }
    }

    /**
     * A class to centralize calls to methods using {@link VisibleForTesting} annotation.
     */
    @VisibleForTesting
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        @VisibleForTesting
        static void setMainThreadId(@Nullable Long mainThreadId) {
            LoggerDataFormatter.mainThreadId = mainThreadId;
        }
    }
}
