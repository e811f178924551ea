/*
 * Wraps the platform BluetoothLeScanner and holds the current filters, one of three prebuilt
 * settings, and a flag saying whether a scan should run. Every change goes through restartScan. It
 * always stops the callback's scan and starts it again with the current filters and settings only
 * when the flag is set. Platform callbacks are posted to the handler, so results and errors reach
 * the ScanStateListener on that thread. Start and stop are reported when the flag changes.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Proxy for the native BLE scanner.
 */
class NativeBleScanner implements ScanDriver {

    private final Logger logger = new Logger(this, "BasicScanner");
    /**
     * Replaced whole on each startScan and passed unchanged to the platform scan.
     */
    private final List<ScanFilter> filters = new ArrayList<>();
    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final ScanCallback callback;
    private final ScanStateListener listener;

    /**
     * Built once; settings always points at one of these three, so switching intensity reuses
     * them.
     */
    private static final ScanSettings highSettings = createSettings(ScanSettings.SCAN_MODE_LOW_LATENCY);
    private static final ScanSettings mediumSettings = createSettings(ScanSettings.SCAN_MODE_BALANCED);
    private static final ScanSettings lowSettings = createSettings(ScanSettings.SCAN_MODE_LOW_POWER);

    private ScanSettings settings = mediumSettings;

    /**
     * Whether a scan should be running; only setIntensity sets it to true.
     */
    private boolean scanning = false;

    private class NativeScanCallback extends ScanCallback {

        private void notifyResult(ScanResult result) {
            listener.onScanResult(result);
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            handler.post(() -> notifyBatch(results));
        }


        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> notifyError(errorCode));
        }


        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Null results are dropped before posting.
            if (result != null) {
                handler.post(() -> notifyResult(result));
            }
        }


        private void notifyBatch(List<ScanResult> results) {
            for(ScanResult result : results) {
                if (result != null) {
                    listener.onScanResult(result);
                }
            }
        }


        private void notifyError(int errorCode) {
            // Clearing the flag lets a later setIntensity take the start path and report
            // onScanStarted again.
            scanning = false;
            listener.onScanFailed(errorCode);
        }
    };

    NativeBleScanner(Handler handler, BluetoothAdapter adapter, ScanStateListener emitter) {
        this.handler = handler;
        this.adapter = adapter;
        listener = emitter;
        callback = new NativeScanCallback();
    }

    private boolean restartScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Null here is treated as Bluetooth being off and reported as a failed restart.
        if (scanner == null) {
            logger.warning("BT seems to be disabled.");
            return false;
        }
        try {
            if (!adapter.isEnabled()) {
                logger.warning("BT adapter is disabled according to the native API. Proceeding anyway...");
            }
            // Always initiate shut-down to be on the safe side.
            scanner.stopScan(callback);
            if (scanning) {
                scanner.startScan(filters, settings, callback);
                logger.info("Scan started");
            } else {
                logger.info("Scan stopped");
            }
            return true;
        } catch (IllegalStateException e) {
            logger.warning("Unable to invoke BLE scanner. BT probably disabled.", e);
            return false;
        }
    }

    private static ScanSettings createSettings(int scanMode) {
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(scanMode);

        // These builder methods exist only from Android M and O onward, hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder
                .setLegacy(true)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }

        return builder.build();
    }

    @Override
    public void startScan(Collection<ScanFilter> filterCol) {
        logger.debug("setScanFilters(" + filterCol + ")");
        filters.clear();
        filters.addAll(filterCol);
        // The filters are kept even if the restart fails; when not scanning, restartScan only
        // stops, so the new filters take effect at the next start.
        if (!restartScan() && scanning) {
            scanning = false;
            listener.onScanStopped();
        }
    }

    @Override
    public void setIntensity(ScanIntensity intensity) {
        logger.debug("startScan(" + intensity + ")");
        ScanSettings old = settings;
        switch(intensity) {
            case HIGH:
                settings = highSettings;
                break;
            case LOW:
                settings = lowSettings;
                break;
            default:
                settings = mediumSettings;
        }
        if (scanning) {
            // Restarts only for a different setting; for example, asking for MEDIUM while already
            // at MEDIUM does nothing.
            if (!old.equals(settings)) {
                if (!restartScan()) {
                    listener.onScanStopped();
                    scanning = false;
                }
            }
        } else {
            // Set before restartScan because it starts a scan only when the flag is true; on
            // failure the flag is reset and no start is reported.
            scanning = true;
            if (restartScan()) {
                listener.onScanStarted();
            } else {
                scanning = false;
            }
        }
    }

    @Override
    public void stopScan() {
        logger.debug("stopScan()");
        if (scanning) {
            // Cleared first so that restartScan only stops; onScanStopped is reported even if that
            // native call failed.
            scanning = false;
            if (restartScan()) {
                logger.verbose("Successfully invoked stopScan() on native scanner");
            }
            listener.onScanStopped();
        }
    }
}
