/*
 * Supplies wall-clock milliseconds since the epoch through an overridable instance method.
 */
package com.assaabloy.cliq.sdk.core;

public class TimeUtil {
    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
