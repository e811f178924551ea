/*
 * Wraps another ScanDriver so every call runs on the handler's thread, and turns setIntensity into
 * a self-rescheduling cycle (ScanCycle) that either forwards the intensity or stops the scan,
 * until stopScan removes the pending cycle and stops the wrapped driver.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.le.ScanFilter;
import android.os.Handler;

import com.assaabloy.stg.android.util.NegatableAtomicBoolean;

import java.util.Collection;

class ScanController implements ScanDriver {

    private final ScanDriver callback;
    private final Handler handler;
    private final Runnable scanTask = new ScanCycle();
    private volatile ScanIntensity intensity = ScanIntensity.MEDIUM;
    private final NegatableAtomicBoolean scanRequested = new NegatableAtomicBoolean(false);

    ScanController(
        final ScanDriver callback,
        final Handler handler
    ) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void startScan(final Collection<ScanFilter> scanFilters) {
        this.handler.post(() -> doStartScan(scanFilters));
    }

    private void doStartScan(final Collection<ScanFilter> scanFilters) {
        this.callback.startScan(scanFilters);
    }

    private void doStopScan() {
        // The cycle is removed before stopping so that a pending run cannot forward the intensity
        // again and restart the scan.
        this.handler.removeCallbacks(scanTask);
        this.callback.stopScan();
    }

    @Override
    public void setIntensity(final ScanIntensity newIntensity) {
        this.intensity = newIntensity;
        // Marks a scan as wanted, so the run posted next forwards the new intensity instead of
        // stopping.
        this.scanRequested.set(true);
        this.handler.post(scanTask);
    }

    @Override
    public void stopScan() {
        this.handler.post(this::doStopScan);
    }

    private class ScanCycle implements Runnable {

        @Override
        public void run() {
            // Drops any run that is already scheduled, so repeated setIntensity posts leave only
            // one pending cycle instead of stacking delayed runs.
            handler.removeCallbacks(this);
            // Alternates between a long scan period and a short pause
            if (scanRequested.getAndNegate()) {
                callback.setIntensity(intensity);
                handler.postDelayed(this, 25013L);
            } else {
                callback.stopScan();
                handler.postDelayed(this, 811L);
            }
        }
    }
}
