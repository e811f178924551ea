/*
 * Delivers a notification to listeners on the calling thread, one after another, so that a
 * RuntimeException thrown by one listener is logged and the remaining listeners are still called.
 */
@file:JvmName("AbstractListenerHandlerKt")

package com.assaabloy.stg.android.util

import android.util.Log
import com.assaabloy.stg.android.util.function.Consumer

private const val TAG = "ListenerHandler"

/**
 * Used for notifying strongly referenced listeners.
 */
internal fun <I, L> notifyStrongListeners(listeners: Map<I, L>, notification: Consumer<L>) {
    listeners.values
        .forEach { notifyListenerSafely(it, notification) }
}

@Suppress("detekt:TooGenericExceptionCaught") // Made to catch all exceptions from listeners
internal fun <L> notifyListenerSafely(listener: L, notification: Consumer<L>) {
    // Errors are not caught here and still reach the caller.
    try {
        notification.accept(listener)
    } catch (e: RuntimeException) {
        Log.e(TAG, "Caught unexpected exception from listener $listener", e)
    }
}
