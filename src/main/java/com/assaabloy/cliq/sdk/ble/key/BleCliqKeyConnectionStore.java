/*
 * Owns the registry of key connections and the background handler it runs on. It hooks the
 * registry to the scanner's results and to Bluetooth being switched off, and hands out single
 * connections and filtered lists. The constructor fails fast when no BluetoothManager or adapter
 * is available, quitting the handler's looper first. shutdown undoes each registration.
 */
package com.assaabloy.cliq.sdk.ble.key;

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

class BleCliqKeyConnectionStore {
    private final Logger logger = new Logger(this, "BleCliqKeyConnectionMan");

    private final BleCliqKeyConnectionUniverse connectionRegistry;
    private final Function<MacAddress, BluetoothDevice> deviceLookup;
    /**
     * Created at field initialization, before the constructor body runs, so the failure path must
     * quit its looper.
     */
    private final Handler handler = BackgroundThreadHandler.createInstance();
    private final Runnable scannerCleanup;
    private final BleStateReceiver stateReceiver;

    BleCliqKeyConnectionStore(Context context, final BleCliqScanner scanner) {
        final BluetoothAdapter adapter;
        try {
            final BluetoothManager manager =
                    Objects.requireNonNull(ContextCompat.getSystemService(context, BluetoothManager.class));
            adapter = Objects.requireNonNull(manager.getAdapter());
        } catch (RuntimeException e) {
            // Without this, the looper created above would be left running after the constructor
            // throws.
            this.handler.getLooper().quit();
            throw e;
        }

        this.connectionRegistry = new BleCliqKeyConnectionUniverse(
                context,
                adapter,
                this.handler,
                new TimeUtil()
        );
        // Captures the scanner so shutdown can unregister from it without keeping a field for it.
        this.scannerCleanup = () -> unregisterScanner(scanner);
        // Lets the registry resolve a BluetoothDevice for an address from the scanner when it
        // needs one.
        this.deviceLookup = scanner::getDevice;

        // The same listener name is used in unregisterScanner; both must match.
        scanner.registerListener("BleCliqKeyConnectionUni", this.connectionRegistry);

        this.stateReceiver = new ManagerBleStateReceiver(this.connectionRegistry);
        this.stateReceiver.register(context);
    }

    BleCliqKeyConnectionList getConnectionList() {
        return FilteredKeyConnectionList.create(this.connectionRegistry);
    }

    private static void unregisterScanner(BleCliqScanner scanner) {
        scanner.unregisterListener("BleCliqKeyConnectionUni");
    }

    /**
     * Quitting the looper first discards pending posted work; async receivers are unregistered
     * last so left-behind connections stop taking messages meant for later ones.
     */
    void shutdown() {
        this.handler.getLooper().quit();
        this.scannerCleanup.run();
        this.stateReceiver.unregister();
        this.connectionRegistry.unregisterAsyncReceivers();
    }

    BleCliqKeyConnection getConnection(MacAddress address) {
        return this.connectionRegistry.getOrCreateConnection(address, this.deviceLookup);
    }

    BleCliqKeyConnectionList getFilteredConnectionList(Predicate<BleCliqKeyConnection> predicate) {
        return FilteredKeyConnectionList.createFiltered(this.connectionRegistry, predicate);
    }

    private class ManagerBleStateReceiver extends BleStateReceiver {
        private final BleCliqKeyConnectionUniverse registry;

        ManagerBleStateReceiver(BleCliqKeyConnectionUniverse registry) {
            this.registry = registry;
        }

        @Override
        protected void onBleDisabled() {
            BleCliqKeyConnectionStore.this.logger.debug("onBleDisabled()");
            // Switching Bluetooth off drops every connection.
            this.registry.disconnectAll();
        }

        /**
         * Nothing reconnects when Bluetooth is switched back on.
         */
        @Override
        protected void onBleEnabled() {
        }
    }
}
