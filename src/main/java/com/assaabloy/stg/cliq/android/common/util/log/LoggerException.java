/*
 * Unchecked exception for the logging package, carrying a message and optionally a cause.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import androidx.annotation.NonNull;

class LoggerException extends RuntimeException {

    LoggerException(@NonNull String message) {
        super(message);
    }

    LoggerException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
