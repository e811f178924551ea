/*
 * Keeps one map from MAC address to connection, fed by scan results and connection state changes.
 * Every creation and change is pushed to weakly held observers. A scan result that carries the 'M'
 * marker creates or updates a connection and records a last-seen time. The first entry in
 * lastSeenTimes starts a repeating expiry check on the handler, which marks idle, stale
 * connections out of range and reschedules itself while entries remain. All access to the maps and
 * the observer set goes through one ReadWriteSynchronizer.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.android.util.function.Function;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

class BleCliqPdConnectionUniverse implements BleCliqScanner.Listener, BleCliqPdConnection.Listener {
    private final Logger logger = new Logger(this, "BleCliqPdConnectionUniv");
    private final static Collection<ScanFilter> scanFilters = Collections.singletonList(buildScanFilter());
    private final Context context;
    private final CliqCache cache;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    private final TimeUtil timeUtil;
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    private final Map<MacAddress, BleCliqPdConnectionImpl> connectionsByAddress = new HashMap<>();
    /**
     * Holds only addresses currently tracked for expiry; when it becomes empty the expiry timer
     * stops rescheduling.
     */
    private final Map<MacAddress, Long> lastSeenTimes = new HashMap<>();
    /**
     * Observers are weak keys, so a list that is no longer referenced elsewhere drops out of
     * notifications without being unregistered.
     */
    private final Set<ConnectionObserver> observers = Collections.newSetFromMap(new WeakHashMap<>());

    BleCliqPdConnectionUniverse(Context context, BluetoothAdapter bluetoothAdapter, Handler handler, TimeUtil timeUtil) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        cache = CliqCache.getInstance();
        this.handler = handler;
        this.timeUtil = timeUtil;
    }

    /**
     * Runs under the write lock. If the lookup or create yields null, nothing is stored and null
     * is returned, so a later call tries again.
     */
    private BleCliqPdConnection getOrCreateConnection(MacAddress address, Function<MacAddress, BluetoothDevice> deviceLookup) {
        BleCliqPdConnectionImpl connection = connectionsByAddress.get(address);
        if (connection == null) {
            BluetoothDevice device = deviceLookup.apply(address);
            connection = BleCliqPdConnectionImpl.create(context, cache, address, handler, device);
            if (connection != null) {
                connectionsByAddress.put(address, connection);
                connection.registerBlockingListener(this);
                notifyObserversSafely(connection);
            }
        }
        return connection;
    }

    private void removeExpiredConnections() {
        // Connections not seen for this long (and not active) are disposed
        long expirationTime = currentTimeMillis() - 6007L;
        Iterator<Map.Entry<MacAddress, Long>> i = lastSeenTimes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<MacAddress, Long> e = i.next();
            BleCliqPdConnectionImpl connection = connectionsByAddress.get(e.getKey());
            // Entries whose connection is no longer in the map are simply discarded.
            if (connection == null) {
                i.remove();
            } else {
                // Identifying or connected connections are kept whatever their age, but while the
                // adapter is off every remaining entry is removed and marked out of range.
                if ((!isActiveState(connection.getState()) && e.getValue() < expirationTime) ||
                        !bluetoothAdapter.isEnabled()) {
                    i.remove();
                    connection.markOutOfRange();
                }
            }
        }
        // The timer continues only while entries remain; recordLastSeen restarts it when the map
        // grows from empty.
        if (!lastSeenTimes.isEmpty()) {
            scheduleExpiryCheck();
        }
    }

    private void scheduleExpiryCheck() {
        // The check runs on the handler thread and takes the write lock through expireConnections.
        handler.postDelayed(this::expireConnections, 7001L);
    }

    BleCliqPdConnection getConnection(MacAddress address, Function<MacAddress, BluetoothDevice> deviceLookup) {
        // The cheap read-locked lookup comes first, and the write lock is taken only on a miss.
        // Another thread may create the connection between the two locks, so getOrCreateConnection
        // checks the map again.
        BleCliqPdConnectionImpl connection = synchronizer.nullablePerformRead(() -> findConnection(address));
        return connection != null
                ? connection
                : synchronizer.nullablePerformWrite(() -> connectionFor(address, deviceLookup));
    }

    void disconnectAll() {
        // The connections are copied under the read lock and disconnected outside it. Any callback
        // from disconnect that needs the write lock therefore does not run while the read lock is
        // held.
        List<BleCliqPdConnectionImpl> connections = new ArrayList<>();
        synchronizer.performRead(() -> {
            connections.addAll(connectionsByAddress.values());
        });
        for (BleCliqPdConnectionImpl connection : connections) {
            connection.disconnect();
        }
    }

    @Override
    public Collection<ScanFilter> getFilters() {
        return scanFilters;
    }

    @Override
    public void onChanged(BleCliqPdConnection connection) {
        if (connection instanceof BleCliqPdConnectionImpl) {
            // An identifying or connected connection is marked in range and its last-seen time
            // refreshed, which restarts the expiry timer if it had stopped. Every change is then
            // forwarded to observers.
            if (isActiveState(connection.getState())) {
                synchronizer.performWrite(() -> recordConnection(connection));
            }
            notifyObserversSafely((BleCliqPdConnectionImpl) connection);
        }
    }

    @Override
    public void onScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        if (device != null && scanRecord != null) {
            if (bluetoothAdapter.isEnabled()) {
                // The result itself is checked for manufacturer 302 data starting with 'M',
                // repeating the scan filter's test.
                byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(302);
                String deviceName = getDeviceName(device, scanRecord);
                if (manufacturerSpecificData != null &&
                        hasManufacturerMarker(manufacturerSpecificData)) {
                    onDeviceFound(device, deviceName, result.getRssi());
                }
            } else {
                logger.warning("Bluetooth adapter is not enabled. Ignoring scan results...");
            }
        }
    }

    // Matches manufacturer 302 advertisements whose first data byte is 'M'
    private static ScanFilter buildScanFilter() {
        // Data and mask are one byte each, so only the first payload byte is compared and the rest
        // may be anything.
        byte[] data = new byte[]{'M'};
        byte[] mask = new byte[]{(byte) 255};
        return new ScanFilter.Builder().setManufacturerData(302, data, mask).build();
    }

    private BleCliqPdConnectionImpl findConnection(MacAddress address) {
        return connectionsByAddress.get(address);
    }

    private static boolean hasManufacturerMarker(byte[] data) {
        return data.length > 0 && data[0] == 'M';
    }

    /**
     * The name falls back from the device name to the advertised name and then to an empty string,
     * so it is never null. This matters because updateNameAndRssi calls equals on the stored name.
     */
    private static String getDeviceName(BluetoothDevice device, ScanRecord scanRecord) {
        String deviceName = device.getName();
        if (deviceName == null) {
            deviceName = scanRecord.getDeviceName();
        }
        if (deviceName == null) {
            deviceName = "";
        }
        return deviceName;
    }

    private BleCliqPdConnection connectionFor(MacAddress address, Function deviceLookup) {
        return getOrCreateConnection(address, deviceLookup);
    }

    private void notifyObserversSafely(BleCliqPdConnectionImpl connection) {
        // Observers are iterated under the read lock. registerObserver takes the write lock, so
        // the set cannot change mid-iteration.
        synchronizer.performRead(() -> notifyObservers(connection));
    }

    private void recordLastSeen(BleCliqPdConnectionImpl connection) {
        connection.markInRange();
        // put returns null only for a new address, and a size of 1 then means the map was empty.
        // Adding A to an empty map starts the timer; adding B afterwards does not.
        if (lastSeenTimes.put(connection.getMacAddress(), currentTimeMillis()) == null && lastSeenTimes.size() == 1) {
            scheduleExpiryCheck();
        }
    }

    private long currentTimeMillis() {
        return timeUtil.getCurrentTimeInMillis();
    }

    private void onDeviceFound(BluetoothDevice device, String name, int rssi) {
        MacAddress address = new MacAddress(device.getAddress());
        // The MacAddress is built before taking the lock to keep the locked section short.
        synchronizer.performWrite(() -> processDevice(address, device, name, rssi));
    }

    private void processDevice(MacAddress address, BluetoothDevice d, String name, int rssi) {
        BleCliqPdConnectionImpl connection = connectionsByAddress.get(address);
        if ( connection == null) {
            // A scanned device gets the constructor with its name and RSSI; getOrCreateConnection
            // goes through create instead, which may return null.
            connection = new BleCliqPdConnectionImpl(context, cache, address, handler, d, name, rssi);
            connectionsByAddress.put(address, connection);
            connection.registerBlockingListener(this);
            notifyObserversSafely(connection);
        } else {
            connection.updateScanData(name, rssi);
        }
        recordLastSeen(connection);
    }

    private boolean addObserver(ConnectionObserver observer) {
        return observers.add(observer);
    }

    private void forEachInRange(Consumer<BleCliqPdConnectionImpl> consumer) {
        for (BleCliqPdConnectionImpl connection : connectionsByAddress.values()) {
            // Only in-range connections are handed out, so new lists never start with out-of-range
            // entries.
            if (connection.isInRange()) {
                consumer.accept(connection);
            }
        }
    }

    private void expireConnections() {
        synchronizer.performWrite(this::removeExpiredConnections);
    }

    private void notifyObservers(BleCliqPdConnectionImpl connection) {
        for (ConnectionObserver observer : observers) {
            observer.onConnectionUpdated(connection);
        }
    }

    void registerObserver(ConnectionObserver observer) {
        // The cast selects the boolean-returning performWrite overload; the result is ignored.
        synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier)() -> addObserver(observer));
    }

    void readConnections(Consumer<BleCliqPdConnectionImpl> consumer) {
        synchronizer.performRead(() -> forEachInRange(consumer));
    }

    private void recordConnection(BleCliqPdConnection connection) {
        recordLastSeen((BleCliqPdConnectionImpl) connection);
    }

    private static boolean isActiveState(BleCliqConnectionState state) {
        // Only IDENTIFYING and CONNECTED count as active and are exempt from expiry.
        return state == BleCliqConnectionState.IDENTIFYING || state == BleCliqConnectionState.CONNECTED;
    }

    interface ConnectionObserver {
        void onConnectionUpdated(BleCliqPdConnectionImpl connection);
    }
}
