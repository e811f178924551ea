/*
 * Builds and owns the connection universe. The constructor gets the Bluetooth adapter from the
 * system service, creates a background handler, registers the universe as a scanner listener under
 * a fixed key, and registers a Bluetooth state watcher that disconnects every connection when
 * Bluetooth turns off. Lookups and lists are passed through to the universe. shutdown undoes this
 * setup: it quits the handler's looper, detaches the scanner listener and unregisters the state
 * receiver, after which no more expiry checks posted to that handler run.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.BleStateReceiver;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.stg.android.util.BackgroundThreadHandler;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Function;
import com.assaabloy.stg.android.util.function.Predicate;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Objects;

class BleCliqPdConnectionStore {
    private final Logger logger = new Logger(this, "BleCliqPdConnectionMana");
    private final BleCliqPdConnectionUniverse universe;
    private final Function<MacAddress, BluetoothDevice> deviceLookup;
    private final Handler handler;
    private final BleStateReceiver stateReceiver;
    private final Runnable stopScanListener;

    BleCliqPdConnectionStore(Context context, BleCliqScanner scanner) {
        deviceLookup = scanner::getDevice;
        handler = BackgroundThreadHandler.createInstance();
        // Both requireNonNull calls throw NullPointerException when there is no BluetoothManager
        // or no adapter, so construction fails outright on such devices.
        BluetoothAdapter adapter = Objects.requireNonNull(Objects.requireNonNull(ContextCompat.getSystemService(context,
                BluetoothManager.class)).getAdapter());
        universe = new BleCliqPdConnectionUniverse(context, adapter, handler, new TimeUtil());
        // The scanner is captured in this runnable instead of a field, so shutdown can detach the
        // universe without keeping another reference.
        stopScanListener = () -> removeScannerListener(scanner);
        // This key must match the one in removeScannerListener, or shutdown would leave the
        // universe receiving scan results.
        scanner.registerListener("BleCliqPdConnectionUniv", universe);
        stateReceiver = new BleStateWatcher(universe);
        stateReceiver.register(context);
    }

    BleCliqPdConnectionList getConnectionList() {
        return FilteredConnectionList.create(universe);
    }

    private static void removeScannerListener(BleCliqScanner scanner) {
        scanner.unregisterListener("BleCliqPdConnectionUniv");
    }

    void shutdown() {
        // The same handler is shared with the universe and its connections, so quitting its looper
        // also stops their pending delayed work.
        handler.getLooper().quit();
        stopScanListener.run();
        stateReceiver.unregister();
    }

    /**
     * The result may be null when the universe cannot create a connection for an unknown address.
     */
    BleCliqPdConnection getConnection(MacAddress address) {
        return universe.getConnection(address, deviceLookup);
    }

    BleCliqPdConnectionList getFilteredConnections(Predicate<BleCliqPdConnection> predicate) {
        return FilteredConnectionList.createFiltered(universe, predicate);
    }

    private class BleStateWatcher extends BleStateReceiver {
        private final BleCliqPdConnectionUniverse universe;

        BleStateWatcher(BleCliqPdConnectionUniverse universe) {
            this.universe = universe;
        }

        @Override
        protected void onBleEnabled() { }

        @Override
        protected void onBleDisabled() {
            logger.debug("onBleDisabled()");
            universe.disconnectAll();
        }
    }
}
