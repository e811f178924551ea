/*
 * Throttles start and stop. setIntensity and stopScan only record the wanted state in volatile
 * fields and post one shared runnable. That runnable applies the latest state to the delegate no
 * sooner than THROTTLE_THRESHOLD ms after its previous run. Filter changes are posted at once,
 * with no delay.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.le.ScanFilter;
import android.os.Handler;

import java.util.Collection;

/**
 * A scanner implementation that enforces a delay between subsequent calls to
 * start/stop scanning.
 */
class ThrottledScanController implements ScanDriver {

    private final ScanDriver delegate;
    private final Handler handler;
    private volatile long lastRunTime;

    // Runnable executing the latest scan operation, unless a later one supercedes it
    private final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            lastRunTime = System.currentTimeMillis();
            // Several calls within one window leave several pending copies; the first to run
            // removes the rest, so the latest state is applied only once.
            handler.removeCallbacks(this);
            if (scanRequested) {
                delegate.setIntensity(intensity);
            } else {
                delegate.stopScan();
            }
        }
    };

    private volatile ScanIntensity intensity = ScanIntensity.MEDIUM;
    private volatile boolean scanRequested = false;

    private void forwardFilters(Collection<ScanFilter> filters) {
        delegate.startScan(filters);
    }

    ThrottledScanController(ScanDriver delegate, Handler handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    private static final long THROTTLE_THRESHOLD = 1009;


    private void scheduleRun() {
        // Example: with the last run at 10,000 ms and a call at 10,400, dt is 609, so the run
        // happens at 11,009. Because lastRunTime starts at 0, the first call runs at once.
        long dt = lastRunTime + THROTTLE_THRESHOLD - System.currentTimeMillis();
        handler.postDelayed(delayedRunnable, dt < 0 ? 0 : dt);
    }

    @Override
    public void startScan(Collection<ScanFilter> filters) {
        handler.post(() -> forwardFilters(filters));
    }

    @Override
    public void setIntensity(ScanIntensity intensity) {
        this.intensity = intensity;
        scanRequested = true;
        scheduleRun();
    }

    @Override
    public void stopScan() {
        scanRequested = false;
        scheduleRun();
    }
}
