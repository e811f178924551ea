/*
 * Runs a callback on a Handler every intervalMs from start until stop, because each tick posts
 * itself again.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.os.Handler;

class PeriodicRunner
{
    private final Handler handler;
    private final Runnable callback;
    private final long intervalMs;
    private final Runnable tickTask = this::tick;
    private boolean running;

    PeriodicRunner(Handler handler, long intervalMs, Runnable callback)
    {
        this.handler = handler;
        this.callback = callback;
        this.intervalMs = intervalMs;
    }

    private void tick()
    {
        // Removing pending ticks first merges duplicates: after two start calls, the first tick
        // cancels the second, so only one chain continues.
        this.handler.removeCallbacks(this.tickTask);

        if (!this.running)
        {
            return;
        }

        this.callback.run();
        this.handler.postDelayed(this.tickTask, this.intervalMs);
    }

    void start()
    {
        this.running = true;
        this.handler.postDelayed(this.tickTask, this.intervalMs);
    }

    void stop()
    {
        this.running = false;
        this.handler.removeCallbacks(this.tickTask);
    }
}
