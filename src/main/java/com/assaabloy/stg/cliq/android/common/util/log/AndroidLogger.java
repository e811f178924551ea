/*
 * Forwards each LoggerData it receives as a Logger.Listener to android.util.Log, choosing the Log
 * method from the entry's level and passing the entry's tag. The message is prefixed with the meta
 * info from LoggerDataFormatter. The entry's reason is passed as the Throwable argument only when
 * hasReason reports one.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.util.Log;

import java.util.Locale;

public class AndroidLogger implements Logger.Listener {

    public static final String TAG = "AndroidLogger";

    @Override
    public void log(final LoggerData loggerData) {
        // Each of the six levels maps to one Log priority: VERBOSE to v, DEBUG to d, INFO to i,
        // WARNING to w, ERROR to e and ASSERTION to wtf.
        switch (loggerData.getLevel()) {
            case VERBOSE:
                logVerbose(loggerData);
                break;
            case DEBUG:
                logDebug(loggerData);
                break;
            case INFO:
                logInfo(loggerData);
                break;
            case WARNING:
                logWarning(loggerData);
                break;
            case ERROR:
                logError(loggerData);
                break;
            case ASSERTION:
                logAssertion(loggerData);
                break;
            default:
                // Reached by any level without a case above, and the exception propagates to
                // whoever called log.
                throw new UnsupportedOperationException(String.format("Unknown log level %s.", loggerData.getLevel()));
        }
    }

    private static void logVerbose(final LoggerData loggerData) {
        // The three-argument overload adds the reason's stack trace to the output, and every level
        // repeats this same two-way branch.
        if (loggerData.hasReason()) {
            Log.v(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.v(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logDebug(final LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.d(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.d(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logInfo(final LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.i(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.i(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logWarning(final LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.w(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.w(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logError(final LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.e(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.e(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    /**
     * Log.wtf reports a condition that is never expected, and depending on device settings it can
     * do more than write a log line.
     */
    private static void logAssertion(final LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.wtf(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.wtf(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    /**
     * Produces the meta info, one space, then the raw message; Locale.ROOT keeps the formatting
     * independent of the device locale.
     */
    private static String getFormattedMessage(final LoggerData loggerData) {
        return String.format(Locale.ROOT, "%s %s",
                LoggerDataFormatter.getMetaInfo(loggerData), loggerData.getMessage());
    }

}
