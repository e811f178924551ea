/*
 * Wraps one BluetoothDevice and the single BluetoothGatt opened on it, giving the rest of the SDK
 * boolean-returning calls for connecting, service discovery, reads, writes, MTU, RSSI and
 * notifications. connect must succeed before the gatt-based calls can act; disconnect,
 * discoverServices, readRemoteRssi and requestMtu return false while no gatt exists. A true result
 * only means the request was started. The outcome arrives later through the BluetoothGattCallback
 * passed to connect.
 */
package com.assaabloy.cliq.sdk.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * BleCliq specific implementation wrapper around gatt interface.
 */
public class BleCliqGattHandler {

    private final Logger logger = new Logger(this, "BleCliqGattHandler");

    private final BluetoothDevice device;

    /**
     * Null until connect is called, and replaced on each connect.
     */
    private BluetoothGatt gatt;


    public BleCliqGattHandler(final BluetoothDevice device) {
        this.device = device;
    }

    private BluetoothGatt connectGatt(final Context context,
                                      final BluetoothGattCallback callback) {
        // From API 23 the LE transport is requested explicitly; older releases use the overload
        // without a transport argument. autoConnect is false in both cases, so this is a direct
        // connection attempt.
        if (Build.VERSION.SDK_INT >= 23) {
            return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            return device.connectGatt(context, false, callback);
        }
    }

    /**
     * Create and write the notify descriptor to the remote gatt server. Will retry if the descriptor is not
     * available.
     * <p>
     * Note: only valid for characteristics that can be subscribed to.
     */
    private boolean writeNotifyDescriptor(final CharacteristicHandle characteristic) {
        final DescriptorHandle descriptor = characteristic.getDescriptorHandle(AttributeHandles.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);
        // The descriptor may not be found yet. The loop checks up to 11 times with 10 sleeps of
        // 200 ms, blocking the calling thread for about 2 seconds before giving up.
        int retriesLeft = 10;

        while (!descriptor.isAvailable(gatt)) {
            if (retriesLeft == 0) {
                logger.warning("Notify descriptor was null!");
                return false;
            } else {
                logger.warning("Notify descriptor was null! Retrying...");
                sleep(200);
                retriesLeft--;
            }
        }

        // The write only starts here; Android reports its result through onDescriptorWrite.
        return descriptor.write(gatt, new ImmutableByteArray(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    }

    public void closeGatt() {
        logger.debug("closeGatt()");
        if (gatt != null) {
            gatt.close();
        }
    }

    public boolean connect(final Context context,
                           final BluetoothGattCallback callback) {
        // Any previous gatt is closed first, so each handler keeps at most one client connection
        // open.
        if (gatt != null) {
            gatt.close();
        }
        gatt = connectGatt(context, callback);
        return gatt != null;
    }

    public boolean createBond() {
        return device.createBond();
    }

    public boolean disconnect() {
        if (gatt == null) {
            return false;
        } else {
            gatt.disconnect();
            return true;
        }
    }

    public boolean discoverServices() {
        return gatt != null && gatt.discoverServices();
    }

    public boolean enableNotification(final CharacteristicHandle characteristic) {
        // Notifications need both steps in this order: the local Android registration, then the
        // remote configuration descriptor write. If either step fails the method returns false,
        // but a successful local step is not undone.
        if (setLocalNotification(characteristic)) {
            if (writeNotifyDescriptor(characteristic)) {
                logger.debug("Notification was enabled.");
                return true;
            } else {
                logger.warning("Couldn't set notification remotely");
            }
        } else {
            logger.warning("Couldn't set notification locally");
        }

        return false;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public boolean hasService(final ServiceHandle service) {
        return service.isAvailable(gatt);
    }

    public boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean read(final CharacteristicHandle characteristic) {
        return characteristic.read(gatt);
    }

    public boolean readRemoteRssi() {
        return gatt != null && gatt.readRemoteRssi();
    }

    public void refreshGatt() {
        logger.debug(String.format("refreshGatt(gatt=[%s])", gatt));

        try {
            // refresh is a hidden BluetoothGatt method, so it is reached by reflection. A null
            // gatt surfaces as a NullPointerException from invoke and, like every other failure
            // here, is only logged.
            final Method localMethod = BluetoothGatt.class.getDeclaredMethod("refresh");
            localMethod.setAccessible(true);
            localMethod.invoke(gatt);
        } catch (final NoSuchMethodException | InvocationTargetException | IllegalAccessException | NullPointerException e) {
            logger.assertion("gatt.refresh() failed.", e);
        }
    }

    public boolean requestMtu(final int mtu) {
        return gatt != null && gatt.requestMtu(mtu);
    }

    public boolean setWriteType(final CharacteristicHandle characteristic, final int writeType) {
        return characteristic.setWriteType(gatt, writeType);
    }

    public boolean write(final CharacteristicHandle characteristic,
                         final ImmutableByteArray data) {
        return characteristic.write(gatt, data);
    }

    /**
     * Setting this to true configures the library to alert you to any changes to the parameter.
     *
     * @return true if the local notification was enabled
     */
    private boolean setLocalNotification(final CharacteristicHandle characteristic) {
        return characteristic.setNotification(gatt, true);
    }

    private static void sleep(final long time) {
        try {
            Thread.sleep(time);
        } catch (final InterruptedException e) {
            Logger.assertion("BleCliqGattHandler", "Sleep was interrupted", e);

            // Restoring the interrupt flag means later Thread.sleep calls in the retry loop throw
            // at once, so the remaining retries run without delay.
            Thread.currentThread().interrupt();
        }
    }
}
