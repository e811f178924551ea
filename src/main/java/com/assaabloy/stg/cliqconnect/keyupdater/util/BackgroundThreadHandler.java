/*
 * Provides one process-wide Handler whose messages run on a single HandlerThread that is started
 * lazily, so posted work runs off the main thread, one item at a time. getInstance creates the
 * thread and the handler on its first call under the class lock, and later calls return that same
 * object. dispatchMessage wraps each Runnable callback so that an Exception it throws is logged
 * instead of ending the looper thread. The nested helper can replace or clear the shared instance.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public class BackgroundThreadHandler extends Handler
{
    private static final String THREAD_NAME = BackgroundThreadHandler.class.getSimpleName() + ".thread";
    private static final String TAG = BackgroundThreadHandler.class.getSimpleName();

    /**
     * Typed as Handler rather than this class, so the test helper can store any Handler here.
     */
    private static Handler instance;

    private BackgroundThreadHandler(Looper looper)
    {
        super(looper);
    }

    public static synchronized Handler getInstance()
    {
        if (instance == null)
        {
            HandlerThread thread = new HandlerThread(THREAD_NAME);
            // The thread must be started before getLooper, which waits until the thread's looper
            // exists.
            thread.start();
            instance = new BackgroundThreadHandler(thread.getLooper());
        }
        return instance;
    }

    @Override
    public void dispatchMessage(Message msg)
    {
        Runnable callback = msg.getCallback();
        if (callback == null)
        {
            super.dispatchMessage(msg);
        }
        else
        {
            // The replacement message carries only the wrapped callback, so plain messages without
            // a callback are still delivered unchanged by the branch above.
            super.dispatchMessage(Message.obtain(this, wrapCallback(callback)));
        }
    }

    private Runnable wrapCallback(Runnable runnable)
    {
        return () ->
        {
            try
            {
                runnable.run();
            }
            catch (Exception e)
            {
                Logger.assertion(TAG, "Caught exception on background thread. Ignoring...", e);
            }
        };
    }

    public static final class CallFromTestsOnly
    {
        private CallFromTestsOnly()
        {
        }

        static void ensureConstructorCoverage()
        {
            new CallFromTestsOnly();
        }

        public static void setInstance(Handler handler)
        {
            instance = handler;
        }

        public static void resetInstance()
        {
            // After a reset, the next getInstance call starts a new HandlerThread and builds a new
            // handler.
            instance = null;
        }
    }
}
