package com.assaabloy.stg.android.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * This class is an implementation of a single threaded Handler that any unhandled exceptions are
 * logged only. The class is useful in situations where a Handler is needed to post tasks, but
 * errors in the tasks shouldn't crash the app.
 */
class BackgroundThreadHandler private constructor(looper: Looper) : Handler(looper) {

    /**
     * Only posted Runnables are wrapped. Messages without a callback reach handleMessage
     * unprotected.
     */
    override fun dispatchMessage(msg: Message) {

        val callback = msg.callback
        if (callback == null) {
            super.dispatchMessage(msg)
        } else {
            // A message with a callback is dispatched to that callback alone, so the new message
            // needs no other fields.
            val newMsg = Message.obtain(this, wrapCallback(callback))
            super.dispatchMessage(newMsg)
        }
    }

    private fun wrapCallback(callback: Runnable): Runnable {

        return Runnable {
            try {
                callback.run()
            } catch (e: Exception) {
                // Exception is caught but Error is not, so an Error still ends the handler thread.
                Log.wtf(TAG, "Caught exception on background thread. Ignoring...", e)
            }
        }
    }

    companion object {

        private const val TAG = "BackgroundThreadHandler"
        private const val THREAD_NAME = "BackgroundThreadHandler.thread"

        @JvmStatic
        fun createInstance(): Handler =
            handlerOverride ?: run {

                // Each call starts its own HandlerThread named with a counter, e.g.
                // BackgroundThreadHandler.thread0, then thread1.
                val threadName = THREAD_NAME + THREAD_COUNT.getAndIncrement()
                val thread = HandlerThread(threadName)
                // start() must come before thread.looper, which blocks until the new thread has
                // prepared its Looper.
                thread.start()
                return@run BackgroundThreadHandler(thread.looper)
            }

        @Volatile
        private var handlerOverride: Handler? = null

        private val THREAD_COUNT = AtomicInteger(0)
    }
}
