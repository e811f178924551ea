/*
 * Adapts a Handler to Executor; each task runs on the Handler's looper thread.
 */
package com.assaabloy.stg.android.util

import android.os.Handler
import java.util.concurrent.Executor

class HandlerExecutor(private val handler: Handler) : Executor {

    override fun execute(runnable: Runnable) {
        handler.post(runnable)
    }
}
