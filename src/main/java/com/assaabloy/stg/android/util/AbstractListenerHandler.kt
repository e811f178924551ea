package com.assaabloy.stg.android.util

import android.os.Handler
import android.os.Looper
import com.assaabloy.stg.android.util.function.Consumer
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * [AbstractListenerHandler] can handle listeners for different threads:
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
 * @param weakKeys Defines if weak references should be used for keeping the IDs of the UI
 * listeners.
 */
open class AbstractListenerHandler<I, L>(
    private val backgroundThreadHandler: Handler,
    weakKeys: Boolean
) {

    private val uiThreadHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * With weakKeys, an entry is dropped once its ID is no longer referenced elsewhere.
     * WeakHashMap is not thread safe on its own, so it is wrapped in a synchronized view.
     */
    private val uiListeners: MutableMap<I, WeakReference<L>> =
        if (weakKeys) Collections.synchronizedMap(WeakHashMap<I, WeakReference<L>>()) else ConcurrentHashMap()
    /**
     * These maps hold strong references, so background and blocking listeners stay registered
     * until they are explicitly unregistered.
     */
    private val backgroundListeners: MutableMap<I, L> = ConcurrentHashMap()
    private val blockingListeners: MutableMap<I, L> = ConcurrentHashMap()

    fun putUiListener(id: I, listener: L) {
        uiListeners[id] = WeakReference(listener)
    }

    fun unregisterUiListener(id: I) {
        uiListeners.remove(id)
    }

    fun putBackgroundListener(id: I, listener: L) {
        backgroundListeners[id] = listener
    }

    fun unregisterBackgroundListener(id: I) {
        backgroundListeners.remove(id)
    }

    fun putBlockingListener(id: I, listener: L) {
        blockingListeners[id] = listener
    }

    fun unregisterBlockingListener(id: I) {
        blockingListeners.remove(id)
    }

    /**
     * Removes the ID from all three maps. Maps that do not contain the ID are left unchanged.
     */
    fun unregisterListener(id: I) {
        unregisterUiListener(id)
        unregisterBackgroundListener(id)
        unregisterBlockingListener(id)
    }

    fun notifyListeners(notification: Consumer<L>) {

        // If a map is empty at this check, nothing is posted. A non-empty map is read only when
        // the posted task runs, so registrations made in between are notified.
        if (uiListeners.isNotEmpty()) {
            uiThreadHandler.post { notifyWeakListeners(uiListeners, notification) }
        }

        if (backgroundListeners.isNotEmpty()) {
            backgroundThreadHandler.post { notifyStrongListeners(backgroundListeners, notification) }
        }

        // Blocking listeners run on the calling thread before this returns. UI and background
        // listeners run later on their handlers' threads.
        notifyStrongListeners(blockingListeners, notification)
    }

    companion object {

        /**
         * The default background thread handler used if no other Handler is supplied.
         */
        @JvmField
        val DEFAULT_BACKGROUND_THREAD_HANDLER = BackgroundThreadHandler.createInstance()

        private fun <I, L> notifyWeakListeners(
            listeners: Map<I, WeakReference<L>>,
            notification: Consumer<L>
        ) {
            // Iterate over a snapshot, the map may be modified while notifying
            for (entry in listeners.values.toTypedArray()) {
                // Listeners already collected by the GC yield null and are skipped.
                entry.get()?.let { notifyListenerSafely(it, notification) }
            }
        }
    }
}
