/*
 * Keeps one PD connection per USB serial number. It is driven by USB attach, detach and permission
 * broadcasts, and it only handles devices with one fixed vendor and product id pair. Attached
 * devices with permission and a serial number get a new UsbCliqPdConnectionImpl or update an
 * existing one. Each change is passed to weakly held observers, and the registry also listens to
 * every connection so that the connection's own changes reach those observers. start registers the
 * receivers and picks up devices already present; stop unregisters them and detaches every
 * connection. A ReadWriteSynchronizer guards the map and observer set: adding connections, start,
 * stop and observer registration take the write lock, while lookups, iteration and notification
 * take the read lock.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.cliq.sdk.usb.UsbAttachmentBroadcastReceiver;
import com.assaabloy.cliq.sdk.usb.UsbPermissionBroadcastReceiver;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

class UsbCliqPdConnectionRegistry
        implements UsbAttachmentBroadcastReceiver.Listener, UsbPermissionBroadcastReceiver.Listener, UsbCliqPdConnection.Listener {

    private final Logger logger = new Logger(this, "UsbCliqPdConnectionUniv");

    private final UsbManager usbManager;

    private final Map<String, UsbCliqPdConnectionImpl> connections = new HashMap<>();
    private final Handler handler;
    private final UsbAttachmentBroadcastReceiver attachmentReceiver;
    private final UsbPermissionBroadcastReceiver permissionReceiver;
    /**
     * Backed by a WeakHashMap, so an observer held nowhere else can be collected, and adding the
     * same observer twice keeps one entry.
     */
    private final Set<UsbCliqPdConnectionObserver> observers = Collections.newSetFromMap(new WeakHashMap<>());
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    /**
     * Null until start; requestPermission needs it for the PendingIntent and fails via
     * requireNonNull before then.
     */
    private Context context;

    UsbCliqPdConnectionRegistry(Handler handler, UsbManager usbManager) {
        this.handler = handler;
        this.usbManager = usbManager;
        attachmentReceiver = createAttachmentReceiver();
        permissionReceiver = createPermissionReceiver();
    }

    /**
     * Runs under the write lock from stop; the map is cleared after every connection is detached,
     * so findConnection returns null afterwards.
     */
    private void teardown() {
        attachmentReceiver.unregister();
        permissionReceiver.unregister();
        for (UsbCliqPdConnectionImpl connection : connections.values()) {
            connection.detach();
        }
        connections.clear();
    }

    void start(Context context) {
        // The context is assigned before the receivers are registered, so a permission request
        // triggered while picking up already attached devices can build its PendingIntent.
        this.context = context;

        synchronizer.performWrite(() -> this.registerReceivers(context));
    }

    /**
     * Called from the constructor to build the receivers, each with this registry as its listener.
     */
    UsbPermissionBroadcastReceiver createPermissionReceiver() {
        return new UsbPermissionBroadcastReceiver(this);
    }

    UsbAttachmentBroadcastReceiver createAttachmentReceiver() {
        return new UsbAttachmentBroadcastReceiver(this);
    }

    @Override
    public void onAttached(UsbDevice device) {
        logger.debug(String.format("onAttached(device=[%s])", device));
        // Reading the serial number requires permission, so the device is skipped for now and the
        // request is posted to the handler; a grant comes back through onDevicePermissionChanged,
        // which calls onAttached again.
        if (!usbManager.hasPermission(device)) {
            logger.warning("No permission to read serial number. Requesting permission...");
            handler.post(() -> this.requestPermission(device));
            return;
        }

        String serialNumber = device.getSerialNumber();
        // Devices without a serial number or with another vendor/product id never get a
        // connection.
        if (serialNumber != null && isSupportedDevice(device)) {
            WrappedUsbDevice wrappedUsbDevice = new WrappedUsbDevice(usbManager, device);
            synchronizer.performWrite(() ->
                    this.addOrUpdateConnection(serialNumber, wrappedUsbDevice));
        }
    }

    @Override
    public void onChanged(UsbCliqPdConnection connection) {
        // Changes from other connection types are not forwarded to observers.
        if (connection instanceof UsbCliqPdConnectionImpl) {
            this.onConnectionUpdated((UsbCliqPdConnectionImpl) connection);
        }
    }

    @Override
    public void onDetached(UsbDevice device) {
        logger.debug(String.format("onDetached(device=[%s])", device));
        // The detached device is not matched by serial number, so any supported device detaching
        // detaches every connection; the connections stay in the map, and a later attach reuses
        // them through update.
        if (isSupportedDevice(device)) {
            logger.warning("Detaching all USB PDs (multiple PDs not supported)...");
            for (UsbCliqPdConnectionImpl connection : connections.values()) {
                connection.detach();
            }
        }
    }

    @Override
    public void onDevicePermissionChanged(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            logger.error("Permission not granted. Cannot identify PD as serial number is needed.");
            return;
        }

        String serialNumber = device.getSerialNumber();
        if (serialNumber == null || !isSupportedDevice(device))
            return;

        // An existing connection is additionally checked for its permission after re-attaching.
        UsbCliqPdConnectionImpl connection = findConnection(serialNumber);
        // Both branches call onAttached; for an already known connection the permission is checked
        // again afterwards, which reports PERMISSION_DENIED to its listeners if the coordinator
        // still lacks it.
        if (connection == null) {
            onAttached(device);
        } else {
            onAttached(device);
            connection.checkPermission();
        }
    }

    private void registerReceivers(Context context) {
        // The map starts empty on each start, and the loop below rebuilds it from the devices
        // already attached.
        this.connections.clear();

        this.attachmentReceiver.register(context);
        this.permissionReceiver.register(context);

        // Pick up devices that are already attached.
        for (UsbDevice device : this.usbManager.getDeviceList().values()) {
            this.onAttached(device);
        }
    }

    void stop() {
        synchronizer.performWrite(this::teardown);
    }

    UsbCliqPdConnectionImpl findConnection(String serialNumber) {
        return synchronizer.nullablePerformRead(() -> lookupConnection(serialNumber));
    }

    /**
     * Runs under the write lock. A new connection gets the registry as a blocking listener so that
     * its later changes return through onChanged. Observers are told in both the new and the
     * existing case.
     */
    private void addOrUpdateConnection(String serialNumber, WrappedUsbDevice wrappedUsbDevice) {
        UsbCliqPdConnectionImpl connection = this.connections.get(serialNumber);
        if (connection == null) {
            connection = new UsbCliqPdConnectionImpl(handler, serialNumber, wrappedUsbDevice);
            this.connections.put(serialNumber, connection);

            connection.registerBlockingListener(this);
            onConnectionUpdated(connection);
        } else {
            connection.update(wrappedUsbDevice);
            onConnectionUpdated(connection);
        }
    }

    private UsbCliqPdConnectionImpl lookupConnection(String serialNumber) {
        return this.connections.get(serialNumber);
    }

    private void requestPermission(UsbDevice device) {
        usbManager.requestPermission(device, UsbPermissionBroadcastReceiver.getPendingIntent(Objects.requireNonNull(this.context)));
    }

    private void onConnectionUpdated(UsbCliqPdConnectionImpl connection) {
        synchronizer.performRead(() -> notifyObservers(connection));
    }

    /**
     * Only this one vendor id and product id pair counts as a PD; attach, detach and permission
     * events for anything else are ignored.
     */
    private static boolean isSupportedDevice(UsbDevice device) {
        return device.getVendorId() == 1155
                && device.getProductId() == 22336;
    }

    /**
     * @returns true if was added; false if was already registered
     */
    private boolean addObserver(UsbCliqPdConnectionObserver observer) {
        return observers.add(observer);
    }

    private void notifyObservers(UsbCliqPdConnectionImpl connection) {
        for (UsbCliqPdConnectionObserver observer : observers) {
            observer.onConnectionChanged(connection);
        }
    }

    /**
     * Takes a raw Consumer and is called under the read lock from forEachAttached; connections
     * whose handle is not dirty are skipped.
     */
    private void forEachAttachedLocked(Consumer consumer) {
        for (UsbCliqPdConnectionImpl connection : connections.values()) {
            if (connection.isAttached()) {
                consumer.accept(connection);
            }
        }
    }

    void registerObserver(UsbCliqPdConnectionObserver observer) {
        // The cast selects the BooleanSupplier overload of performWrite; whether the observer was
        // newly added is discarded.
        synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier) () -> addObserver(observer));
    }

    void forEachAttached(Consumer<UsbCliqPdConnectionImpl> consumer) {
        synchronizer.performRead(() -> forEachAttachedLocked(consumer));
    }

    /**
     * Called after a connection is created, updated by a new attach, or reports onChanged itself.
     */
    interface UsbCliqPdConnectionObserver {
        void onConnectionChanged(UsbCliqPdConnectionImpl connection);
    }
}
