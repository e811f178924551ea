/*
 * Tracks the CLIQ keys seen in BLE scans, keyed by MAC address, and tells registered
 * ConnectionChangeListeners when a key is created or changes. Scan results pass the scan filters
 * and are sorted into normal keys (manufacturer data starting with the marker byte) or keys in OAD
 * mode (by name and service UUIDs). They then reach handleDeviceFound under the write lock, which
 * creates a connection, refreshes a disconnected one, and stamps its last-seen time. A
 * handler-posted stale check keeps re-running while any last-seen entry exists, dropping keys not
 * seen recently and restarting their monitoring. One read-write synchronizer guards the connection
 * map, the last-seen map and the listener set.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.android.util.function.Function;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

class BleCliqKeyConnectionUniverse implements BleCliqScanner.Listener, BleCliqKeyConnection.Listener {
    private static final UUID CLIQ_KEY_SERVICE_UUID = UUID.fromString("669a0c20-0008-2482-e311-962ad0894ea7");
    private static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID OAD_SHORT_SERVICE_UUID = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    /**
     * The scanner uses this as a match-any list: a result passes if its manufacturer data starts
     * with the marker byte, or if it carries the OAD device name.
     */
    private static final Collection<ScanFilter> SCAN_FILTERS = Arrays.asList(createManufacturerScanFilter(), createOadScanFilter());

    /**
     * Backed by a WeakHashMap, so a listener stays registered only while something else still
     * holds a strong reference to it.
     */
    private final Set<ConnectionChangeListener> listeners;
    private final Map<MacAddress, BleCliqKeyConnectionImp> connections;
    /**
     * Holds the last scan or active-state time per MAC address and must only be touched under the
     * write lock. While it is non-empty, the stale-check chain keeps rescheduling itself.
     */
    private final Map<MacAddress, Long> lastSeenTimes;
    private final Logger logger;
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    private final CliqCache cache;
    private final Handler handler;
    private final AsyncMessageSender messageSender;
    private final ReadWriteSynchronizer synchronizer;
    private final TimeUtil timeUtil;

    BleCliqKeyConnectionUniverse(Context context, BluetoothAdapter bluetoothAdapter, Handler handler, TimeUtil timeUtil) {
        logger = new Logger(this, "BleCliqKeyConnectionUni");
        connections = new HashMap<>();
        lastSeenTimes = new HashMap<>();
        listeners = Collections.newSetFromMap(new WeakHashMap<ConnectionChangeListener, Boolean>());
        synchronizer = new ReadWriteSynchronizer();

        // Keeping the application context avoids holding a shorter-lived context for the lifetime
        // of this object.
        this.context = context.getApplicationContext();
        this.bluetoothAdapter = bluetoothAdapter;

        cache = CliqCache.getInstance();
        this.handler = handler;
        messageSender = new AsyncMessageSender(this.context);
        this.timeUtil = timeUtil;
    }

    private static ScanFilter createOadScanFilter() {
        return new ScanFilter.Builder()
                .setDeviceName("CLIQ KEY OAD")
                .build();
    }

    /**
     * Does a cheap read-locked lookup first and takes the write lock only on a miss. There
     * createConnection looks again, so two racing callers still end up with one connection per
     * address. Returns null when BleCliqKeyConnectionImp.create yields none; nothing is stored
     * then, and the next call tries again.
     */
    BleCliqKeyConnection getOrCreateConnection(final MacAddress macAddress, final Function<MacAddress, BluetoothDevice> deviceProvider) {
        BleCliqKeyConnectionImp connection = synchronizer.nullablePerformRead(new ReadWriteSynchronizer.NullableSupplier<BleCliqKeyConnectionImp>() {
            @Override public BleCliqKeyConnectionImp get() {
                return findConnection(macAddress);
            }
        });
        if (connection != null) {
            return connection;
        }
        return synchronizer.nullablePerformWrite(new ReadWriteSynchronizer.NullableSupplier<BleCliqKeyConnectionImp>() {
            @Override public BleCliqKeyConnectionImp get() {
                return createConnectionFromScan(macAddress, deviceProvider);
            }
        });
    }

    void disconnectAll() {
        // Copies the connections under the read lock and calls stop outside it, so whatever stop
        // sets off runs without this thread holding the read lock.
        final List<BleCliqKeyConnectionImp> snapshot = new ArrayList<>();
        synchronizer.performRead(new Runnable() {
            @Override public void run() {
                snapshot.addAll(connections.values());
            }
        });
        for (BleCliqKeyConnectionImp connection : snapshot) {
            connection.stop();
        }
    }

    void unregisterAsyncReceivers() {
        synchronizer.performRead(new Runnable() {
            @Override public void run() {
                for (BleCliqKeyConnectionImp connection : connections.values()) {
                    connection.unregisterAsyncReceiver();
                }
            }
        });
    }

    /**
     * Hands out a read-only view so callers cannot alter the shared static filter list.
     */
    @Override public Collection<ScanFilter> getFilters() {
        return Collections.unmodifiableCollection(SCAN_FILTERS);
    }

    /**
     * Only connections of the implementation class are handled. In PAIRING, IDENTIFYING or
     * CONNECTED, the write lock is taken to stop monitoring and refresh the last-seen time, which
     * also starts the stale-check chain if the map was empty. Listeners are notified afterwards,
     * outside that write section, for every state.
     */
    @Override public void onChanged(BleCliqKeyConnection key) {
        if (key instanceof BleCliqKeyConnectionImp) {
            if (isActiveState(key.getState())) {
                synchronizer.performWrite(new Runnable() {
                    @Override public void run() {
                        updateLastSeen(key);
                    }
                });
            }
            dispatchConnectionChange((BleCliqKeyConnectionImp) key);
        }
    }

    @Override public void onScanResult(ScanResult scanResult) {
        final BluetoothDevice device = scanResult.getDevice();
        final ScanRecord record = scanResult.getScanRecord();

        // A result without a device or scan record cannot be keyed or classified, so it is
        // dropped.
        if (device == null || record == null)
            return;

        byte[] cliqManufacturerSpecificData = record.getManufacturerSpecificData(302);
        final String bleName = getDeviceNameOrEmpty(record);
        // Results that arrive while the adapter is off are logged and dropped. Otherwise
        // manufacturer data with the marker wins: the result is reported as a normal key, with the
        // bonded flag from byte 1 and the pairing mode from byte 2. Only without the marker is the
        // name plus service-UUID test tried; a match is reported as pairing mode UNKNOWN, not
        // bonded, in OAD mode.
        if (!bluetoothAdapter.isEnabled()) {
            logger.warning("Bluetooth adapter is not enabled. Ignoring scan results...");
        } else if (cliqManufacturerSpecificData != null && hasManufacturerMarker(cliqManufacturerSpecificData)) {
            reportScanResult(device, bleName, scanResult.getRssi(), parsePairingMode(cliqManufacturerSpecificData),
                    hasBondedFlag(cliqManufacturerSpecificData), false);
        } else if ("CLIQ KEY OAD".equals(bleName) && hasOadServiceUuid(record.getServiceUuids())) {
            reportScanResult(device, bleName, scanResult.getRssi(), BleCliqPairingMode.UNKNOWN, false, true);
        }
    }

    /**
     * The caller must hold the write lock. The address is looked up again because the read-locked
     * miss in getOrCreateConnection may be stale, and the device provider is asked only when the
     * address is still absent. A new connection is stored, gets this object as its blocking
     * listener, and is announced to the listeners.
     */
    private BleCliqKeyConnectionImp createConnection(MacAddress macAddress, Function<MacAddress, BluetoothDevice> deviceProvider) {
        BleCliqKeyConnectionImp connection = connections.get(macAddress);
        if (connection == null) {
            connection = BleCliqKeyConnectionImp.create(
                    context,
                    cache,
                    macAddress,
                    handler,
                    messageSender,
                    deviceProvider.apply(macAddress)
            );
            if (connection != null) {
                connections.put(macAddress, connection);
                connection.registerBlockingListener(this);
                dispatchConnectionChange(connection);
            }
        }
        return connection;
    }

    private static ScanFilter createManufacturerScanFilter() {
        // First byte of the manufacturer data must be the CLIQ marker
        byte[] manufacturerData = new byte[] {
                75
        };
        // A 0xff mask on a single data byte means only byte 0 is compared, so any longer payload
        // starting with the marker matches.
        byte[] manufacturerDataMask = new byte[] {
                (byte)0xff
        };
        return new ScanFilter.Builder()
                .setManufacturerData(302, manufacturerData, manufacturerDataMask)
                .build();
    }

    private BleCliqKeyConnectionImp findConnection(MacAddress macAddress) {
        return connections.get(macAddress);
    }

    /**
     * The length check guards index 0 against empty manufacturer data.
     */
    private static boolean hasManufacturerMarker(byte[] manufacturerSpecificData) {
        return manufacturerSpecificData.length > 0 && manufacturerSpecificData[0] == 75;
    }

    private static String getDeviceNameOrEmpty(ScanRecord record) {
        String deviceName = record.getDeviceName();
        return deviceName != null ? deviceName : "";
    }

    private BleCliqKeyConnectionImp createConnectionFromScan(MacAddress macAddress, Function<MacAddress, BluetoothDevice> deviceProvider) {
        return createConnection(macAddress, deviceProvider);
    }

    /**
     * Returns true only when one of the two OAD UUIDs is advertised and the CLIQ key service UUID
     * is not; a null list gives false. For example, [OAD_SHORT] gives true, while [OAD_SHORT,
     * CLIQ_KEY] gives false.
     */
    private static boolean hasOadServiceUuid(List<ParcelUuid> serviceUuids) {
        if (serviceUuids == null) {
            return false;
        }
        boolean hasCliqService = false;
        boolean hasOadService = false;
        for (ParcelUuid parcelUuid : serviceUuids) {
            UUID uuid = parcelUuid.getUuid();
            hasCliqService |= CLIQ_KEY_SERVICE_UUID.equals(uuid);
            hasOadService |= OAD_SHORT_SERVICE_UUID.equals(uuid) || OAD_SERVICE_UUID.equals(uuid);
        }

        return hasOadService && !hasCliqService;
    }

    /**
     * A non-zero byte 1 means bonded; data of one byte or less counts as not bonded.
     */
    private static boolean hasBondedFlag(byte[] manufacturerSpecificData) {
        return manufacturerSpecificData.length > 1 && manufacturerSpecificData[1] != 0;
    }

    /**
     * Data of up to two bytes has no mode byte and defaults to PERIPHERAL_INIT, so {marker, 0}
     * gives PERIPHERAL_INIT. Otherwise byte 2 goes through BleCliqPairingMode.fromInt, and an
     * UNKNOWN result is logged but still returned.
     */
    private BleCliqPairingMode parsePairingMode(byte[] manufacturerSpecificData) {
        if (manufacturerSpecificData.length <= 2) {
            return BleCliqPairingMode.PERIPHERAL_INIT;
        } else {
            BleCliqPairingMode pairingMode = BleCliqPairingMode.fromInt(ByteUtil.byteToInt(manufacturerSpecificData[2]));
            if (pairingMode == BleCliqPairingMode.UNKNOWN) {
                logger.warning("Unknown pairing mode in MSD.");
            }
            return pairingMode;
        }
    }

    private long currentTimeMillis() {
        return timeUtil.getCurrentTimeInMillis();
    }

    /**
     * The caller must hold the write lock. The stale check is scheduled only when this put turns
     * an empty map into a one-entry map, so at most one check chain is pending. For example,
     * stamping A into an empty map schedules a check, but then stamping B (size 2) or A again
     * (previous non-null) does not.
     */
    private void touchLastSeen(BleCliqKeyConnectionImp connection) {
        connection.stopMonitoring();
        Long previous = lastSeenTimes.put(connection.getMacAddress(), currentTimeMillis());
        if (previous == null && lastSeenTimes.size() == 1) {
            scheduleStaleCheck();
        }
    }

    /**
     * Runs under the write lock every 7001 ms while entries exist. With now = 20000 the cutoff is
     * 13993: an entry whose connection is missing is dropped, and an inactive connection last seen
     * at 13000 is dropped with its monitoring restarted. An inactive one seen at 15000 is kept,
     * and active connections are kept however old. If the adapter is off, every remaining entry is
     * dropped and restarted. An empty map ends the chain until touchLastSeen starts it again.
     */
    private void removeStaleConnections() {
        // Connections not seen within this period are considered gone
        long timeoutValue = currentTimeMillis() - 6007L;
        for (Iterator<Map.Entry<MacAddress, Long>> iterator = lastSeenTimes.entrySet().iterator(); iterator.hasNext() ; ) {
            Map.Entry<MacAddress, Long> entry = iterator.next();
            BleCliqKeyConnectionImp connection = connections.get(entry.getKey());
            if (connection == null) {
                iterator.remove();
            } else if (!isActiveState(connection.getState()) && entry.getValue() < timeoutValue) {
                iterator.remove();
                connection.restartMonitoring();
            } else if (!bluetoothAdapter.isEnabled()) {
                // Remove the connection if the bluetooth adapter is not enabled.
                iterator.remove();
                connection.restartMonitoring();
            }
        }
        if (!lastSeenTimes.isEmpty()) {
            scheduleStaleCheck();
        }
    }

    private static boolean isActiveState(BleCliqConnectionState connectionState) {
        return connectionState == BleCliqConnectionState.PAIRING
                || connectionState == BleCliqConnectionState.IDENTIFYING
                || connectionState == BleCliqConnectionState.CONNECTED;
    }

    /**
     * The MacAddress is built before taking the lock; all map work happens in handleDeviceFound
     * under the write lock.
     */
    private void reportScanResult(BluetoothDevice device, String name, int rssi, BleCliqPairingMode pairingMode, boolean bonded, boolean inOadMode) {
        final MacAddress macAddress = new MacAddress(device.getAddress());
        synchronizer.performWrite(new Runnable() {
            @Override public void run() {
                handleDeviceFound(macAddress, device, name, rssi, pairingMode, bonded, inOadMode);
            }
        });
    }

    private boolean addListenerToSet(ConnectionChangeListener listener) {
        return listeners.add(listener);
    }

    /**
     * A new address gets a connection built from the scan data, which is stored, wired to this
     * object and announced. A known disconnected connection is reconfigured with the fresh data,
     * and a connection in any other state keeps its data. In all three cases the last-seen time is
     * refreshed.
     */
    private void handleDeviceFound(MacAddress macAddress, BluetoothDevice device, String name, int rssi,
                                   BleCliqPairingMode pairingMode, boolean bonded, boolean inOadMode) {
        BleCliqKeyConnectionImp connection = connections.get(macAddress);
        if (connection == null) {
            connection = new BleCliqKeyConnectionImp(
                    context,
                    cache,
                    macAddress,
                    handler,
                    messageSender,
                    device,
                    name,
                    rssi,
                    pairingMode,
                    bonded,
                    inOadMode
            );
            connections.put(macAddress, connection);
            connection.registerBlockingListener(this);
            dispatchConnectionChange(connection);
        } else if (connection.getState() == BleCliqConnectionState.DISCONNECTED) {
            connection.configure(name, rssi, pairingMode, bonded, inOadMode);
        } else {
            logger.debug("Ignoring scan data for key which is not disconnected...");
        }
        touchLastSeen(connection);
    }

    private void dispatchConnectionChange(final BleCliqKeyConnectionImp connection) {
        synchronizer.performRead(new Runnable() {
            @Override public void run() {
                notifyListeners(connection);
            }
        });
    }

    /**
     * The caller must hold a lock on the connection map; forEachInRangeLocked is the locked entry
     * point.
     */
    private void forEachInRange(Consumer<BleCliqKeyConnectionImp> consumer) {
        for (BleCliqKeyConnectionImp connection : connections.values()) {
            if (connection.isInRange()) {
                consumer.accept(connection);
            }
        }
    }

    private void runStaleCheck() {
        synchronizer.performWrite(new Runnable() {
            @Override public void run() {
                removeStaleConnections();
            }
        });
    }

    /**
     * The delayed runnable goes through runStaleCheck so that the removal runs under the write
     * lock.
     */
    private void scheduleStaleCheck() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                runStaleCheck();
            }
        }, 7001L);
    }

    /**
     * Listeners that are no longer strongly referenced may already be gone from the weak set and
     * are not called.
     */
    private void notifyListeners(BleCliqKeyConnectionImp connection) {
        for (ConnectionChangeListener listener : listeners) {
            listener.onConnectionChanged(connection);
        }
    }

    /**
     * The add result, false for an already registered listener, is ignored, so a repeat
     * registration has no effect.
     */
    void registerListener(final ConnectionChangeListener listener) {
        synchronizer.performWrite(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override public boolean get() {
                return addListenerToSet(listener);
            }
        });
    }

    void forEachInRangeLocked(final Consumer<BleCliqKeyConnectionImp> consumer) {
        synchronizer.performRead(new Runnable() {
            @Override public void run() {
                forEachInRange(consumer);
            }
        });
    }

    private void updateLastSeen(BleCliqKeyConnection connection) {
        touchLastSeen((BleCliqKeyConnectionImp) connection);
    }

    /**
     * Called for each connection created here or reporting a change, while the read lock is held.
     */
    interface ConnectionChangeListener {
        void onConnectionChanged(BleCliqKeyConnectionImp connection);
    }
}
