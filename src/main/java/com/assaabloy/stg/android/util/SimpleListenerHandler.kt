package com.assaabloy.stg.android.util

import android.os.Handler

/**
 * Class to handle the administration of listeners of one specific type.
 */
class SimpleListenerHandler<L> : AbstractListenerHandler<L, L> {
    /** {@inheritDoc}  */
    @JvmOverloads
    constructor(
        backgroundThreadHandler: Handler = AbstractListenerHandler.DEFAULT_BACKGROUND_THREAD_HANDLER
    ) : super(backgroundThreadHandler, true)

    /**
     * Registers the [listener] to receive callbacks on the calling Android UI thread.
     */
    fun registerUiListener(listener: L) {
        // Both type parameters are L, so the listener object is passed as its own key.
        putUiListener(listener, listener)
    }

    /**
     * Registers the [listener] to receive callbacks on a background thread.
     */
    fun registerBackgroundListener(listener: L) {
        putBackgroundListener(listener, listener)
    }

    /**
     * Registers the [listener] to receive callbacks on the thread where the callback is to be invoked.
     */
    fun registerBlockingListener(listener: L) {
        putBlockingListener(listener, listener)
    }
}
