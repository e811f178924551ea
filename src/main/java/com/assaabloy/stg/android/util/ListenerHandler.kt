package com.assaabloy.stg.android.util

import android.os.Handler

/**
 * [ListenerHandler] can handle listeners for different threads:
 *
 *  * UI thread - Uses weak references so that if a UI listener is leaked the GC can collect the
 * listener. By using weak references the leaking of listeners doesn't lead to memory leaks.
 *  * Background thread - Uses strong references since listeners on background threads will
 * typically be backing objects which are not leaking.
 *  * Other thread - No management is done when notifying blocking listeners, this option is
 * therefore only to be used if you are in control of the other thread used (for example one you've
 * created yourself).
 *
 * @param backgroundThreadHandler The single threaded Handler used when running background listeners
 */
open class ListenerHandler<I, L>(
    backgroundThreadHandler: Handler = AbstractListenerHandler.DEFAULT_BACKGROUND_THREAD_HANDLER
) : AbstractListenerHandler<I, L>(backgroundThreadHandler, weakKeys = false) {

    /**
     * IDs are held strongly (weakKeys = false), so a UI entry stays until unregistered, even
     * though its listener can still be collected.
     */
    fun registerUiListener(id: I, listener: L) = putUiListener(id, listener)

    /**
     * Background listeners run on the handler given at construction. By default this is the shared
     * DEFAULT_BACKGROUND_THREAD_HANDLER thread.
     */
    fun registerBackgroundListener(id: I, listener: L) = putBackgroundListener(id, listener)

    /**
     * Blocking listeners run on whichever thread calls notifyListeners, before that call returns.
     */
    fun registerBlockingListener(id: I, listener: L) = putBlockingListener(id, listener)
}
