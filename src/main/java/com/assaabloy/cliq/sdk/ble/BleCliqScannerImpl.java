/*
 * Turns the SDK's scan requests into native BLE scanning. The wanted state and the listener map
 * change only through synchronizer writes. The wanted state is whether Bluetooth is on, whether
 * scanning is requested, whether any feature asks for a pause, and the chosen intensity. Each
 * write ends in applyScanState, which either sets the intensity, starting or retuning the scan, or
 * stops it. Commands pass through a throttle, a controller and the native scanner, all sharing one
 * background handler. Native events come back through ScanStateNotifier, which records whether
 * scanning is active, sends local broadcasts and hands each result to every listener.
 */
package com.assaabloy.cliq.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.BackgroundThreadHandler;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Function;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BleCliqScannerImpl {

    private final Logger logger = new Logger(this, "BleCliqScannerImpl");
    /**
     * Keyed by a name the caller chooses; registering an existing key replaces its listener.
     */
    private final Map<String, BleCliqScanner.Listener> listeners = new HashMap<>();
    /**
     * Names of features that asked scanning to pause; scanning stays off while any remain, and a
     * duplicate name counts once.
     */
    private final Set<String> requesters = new HashSet<>();
    private final ScanDriver scanner;
    /**
     * Seeded from the adapter at construction, then kept current by bleStateHandler.
     */
    private boolean bleEnabled;
    private boolean scanRequested;
    private ScanIntensity intensity = ScanIntensity.MEDIUM;
    /**
     * What the native scanner last reported (started, stopped or failed), as opposed to
     * scanRequested, which is what the app asked for.
     */
    private boolean scanActive;
    private final Function<MacAddress, BluetoothDevice> addressResolver;
    private final Handler handler;
    private final NativeBleScanner nativeScanner;
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    private final BleStateReceiver bleStateHandler = new BleStateHandler(this);
    private final ScanPauseReceiver requestRegistry = new ScanRequestRegistryImpl();

    private static class BleStateHandler extends BleStateReceiver {

        private final BleCliqScannerImpl owner;

        BleStateHandler(BleCliqScannerImpl owner) {
            this.owner = owner;
        }


        @Override
        protected void onBleDisabled() {
            owner.handleBleDisabled();
        }


        @Override
        protected void onBleEnabled() {
            owner.handleBleEnabled();
        }
    }

    private static BluetoothDevice resolveDevice(BluetoothAdapter adapter, MacAddress address) {
        return adapter.getRemoteDevice(address.toString());
    }

    BleCliqScannerImpl(Context context, BluetoothAdapter adapter) {
        context = context.getApplicationContext();
        addressResolver = address -> resolveDevice(adapter,address);
        handler = BackgroundThreadHandler.createInstance();
        nativeScanner = new NativeBleScanner(handler, adapter, new ScanStateNotifier(context));
        // The throttle wraps the controller, which wraps the native scanner; the throttle delays
        // intensity and stop commands, and all three post work to the same handler.
        scanner = new ThrottledScanController(
                new ScanController(
                        nativeScanner,
                        handler
                ),
                handler
        );
        // Read before the receivers are registered, so the first applyScanState sees the adapter's
        // current state.
        bleEnabled = adapter.isEnabled();
        bleStateHandler.register(context);
        requestRegistry.register(context);
    }

    BluetoothDevice resolveAddress(MacAddress address) {
        return addressResolver.apply(address);
    }

    private void applyScanState() {
        // All three conditions must hold; for example, a requested scan with Bluetooth on but one
        // feature paused is still stopped.
        if (bleEnabled && scanRequested && requesters.isEmpty()) {
            // In NativeBleScanner, setting an intensity is what starts a scan; startScan there
            // only replaces filters.
            scanner.setIntensity(intensity);
        } else {
            scanner.stopScan();
        }
    }

    private void clearBleEnabled() {
        this.bleEnabled = false;
        scheduleApply();
    }

    private void setBleEnabled() {
        this.bleEnabled = true;
        scheduleApply();
    }

    private void clearScanRequested() {
        this.scanRequested = false;
        scheduleApply();
    }

    private void setScanRequested() {
        this.scanRequested = true;
        scheduleApply();
    }

    private boolean isBleEnabled() {
        return bleEnabled;
    }

    private boolean isScanRequested() {
        return scanRequested;
    }

    private boolean isScanActive() {
        return scanActive;
    }

    private void pushFilters() {
        // Union of every listener's filters; the set drops filters shared by several listeners,
        // and with no listeners it is empty.
        Set<ScanFilter> filters = new HashSet<>(listeners.size());
        for (BleCliqScanner.Listener listener : listeners.values()) {
            filters.addAll(listener.getFilters());
        }
        scanner.startScan(filters);
    }

    private void handleBleDisabled() {
        // Reads first and writes only on a real change, so a repeated broadcast does not schedule
        // another apply.
        if (checkBleEnabled()) {
            synchronizer.performWrite(this::clearBleEnabled);
        }
    }

    private void handleBleEnabled() {
        if (!checkBleEnabled()) {
            synchronizer.performWrite(this::setBleEnabled);
        }
    }

    private void schedulePushFilters() {
        synchronizer.performWrite(this::pushFilters);
    }

    /**
     * Reports scanActive, which follows native events, so it can lag behind a call to
     * startScanning.
     */
    boolean isScanning() {
        return synchronizer.performRead(this::isScanActive);
    }

    private class ScanRequestRegistryImpl extends ScanPauseReceiver {

        private void addRequester(String requester) {
            // Only the first requester stops scanning; later ones leave the state unchanged, so no
            // apply is needed.
            if (requesters.add(requester) && requesters.size() == 1) {
                scheduleApply();
            }
        }


        private void removeRequester(String requester) {
            // Scanning can resume only once the last requester is gone.
            if (requesters.remove(requester) && requesters.isEmpty()) {
                scheduleApply();
            }
        }


        private void clearRequesters() {
            if (!requesters.isEmpty()) {
                requesters.clear();
                scheduleApply();
            }
        }


        @Override
        void onPause(String feature) {
            synchronizer.performWrite(() -> addRequester(feature));
        }


        @Override
        void onResume(String feature) {
            synchronizer.performWrite(() -> removeRequester(feature));
        }


        @Override
        void onForceResume() {
            // Drops every pause request at once, whichever features made them.
            synchronizer.performWrite(this::clearRequesters);
        }
    }

    private class ScanStateNotifier implements ScanStateListener {

        private final LocalBroadcastManager bec;

        ScanStateNotifier(Context context) {
            bec = LocalBroadcastManager.getInstance(context);
        }


        @Override
        public void onScanStopped() {
            logger.debug("Scanning stopped");
            scheduleScanningFlag(false);
            broadcastIntent(new Intent(BleCliqScanner.ACTION_SCAN_STOPPED));
        }


        private void broadcastIntent(Intent intent) {
            bec.sendBroadcast(intent);
        }


        @Override
        public void onScanStarted() {
            logger.debug("Scanning started");
            scheduleScanningFlag(true);
            broadcastIntent(new Intent(BleCliqScanner.ACTION_SCAN_STARTED));
        }


        @Override
        public void onScanResult(ScanResult result) {
            dispatchResult(result);
        }


        @Override
        public void onScanFailed(int errCode) {
            logger.warning("Scan failed with error " + errCode);
            scheduleScanningFlag(false);
            // The native error code travels in EXTRA_ERROR_CODE.
            broadcastIntent(new Intent(BleCliqScanner.ACTION_SCAN_FAILED).putExtra(BleCliqScanner.EXTRA_ERROR_CODE, errCode));
        }
    };

    private void scheduleApply() {
        synchronizer.performWrite(this::applyScanState);
    }

    private boolean checkBleEnabled() {
        return synchronizer.performRead(this::isBleEnabled);
    }

    void setIntensity(ScanIntensity intensity) {
        synchronizer.performWrite(() -> storeIntensity(intensity));
    }

    void startScanning() {
        // Like the BLE handlers, this checks first, so repeated calls do not schedule an apply.
        if (!checkScanRequested()) {
            synchronizer.performWrite(this::setScanRequested);
        }
    }

    boolean checkScanRequested() {
        return synchronizer.performRead(this::isScanRequested);
    }

    void stopScanning() {
        if (checkScanRequested()) {
            synchronizer.performWrite(this::clearScanRequested);
        }
    }

    private void scheduleScanningFlag(boolean flag) {
        synchronizer.performWrite(() -> storeScanActive(flag));
    }

    void release() {
        bleStateHandler.unregister();
        requestRegistry.unregister();
        // The throttle and the controller stop only later, through the handler, so the native scan
        // is stopped directly on the handler's thread, which then ends.
        handler.post(() -> {
            nativeScanner.stopScan();
            handler.getLooper().quit();
        });
    }

    void registerListener(String key, BleCliqScanner.Listener f) {
        // Each registration pushes the full filter union again, so a running native scan restarts
        // with the new filters.
        synchronizer.performWrite(() -> putListener(key, f));
    }

    void unregisterListener(String key) {
        synchronizer.performWrite(() -> removeListener(key));
    }

    private void storeIntensity(ScanIntensity intensity) {
        // When scanning is not allowed, the value is only stored and takes effect at the next
        // start.
        this.intensity = intensity;
        scheduleApply();
    }

    private void dispatchResult(ScanResult result) {
        synchronizer.performRead(() -> notifyListeners(result));
    }

    private boolean storeScanActive(boolean flag) {
        return scanActive = flag;
    }

    private void putListener(String key, BleCliqScanner.Listener f) {
        listeners.put(key, f);
        schedulePushFilters();
    }

    private void removeListener(String key) {
        // Removing an unknown key does nothing and pushes no filters.
        if (listeners.remove(key) != null) {
            schedulePushFilters();
        }
    }

    private void notifyListeners(ScanResult result) {
        for (BleCliqScanner.Listener listener : listeners.values()) {
            // A listener's RuntimeException is logged, so the remaining listeners still get the
            // result.
            try {
                listener.onScanResult(result);
            } catch (RuntimeException e) {
                logger.error("Caught exception when notifying listener.", e);
            }
        }
    }
}
