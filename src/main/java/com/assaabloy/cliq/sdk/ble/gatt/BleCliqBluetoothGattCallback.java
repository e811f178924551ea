/*
 * Adapts Android's BluetoothGattCallback to the Listener interface. Each callback wraps the raw
 * Android attribute in a handle, converts the integer status with GeneralGattStatus or
 * ConnectionGattStatus, logs the event and then chooses which listener method, if any, to call.
 * Successful events are forwarded with handles and values. Most failures become onFatalError, and
 * a few expected statuses get their own listener methods. Failed reads, writes and RSSI reads are
 * dropped without telling the listener. The only state is the listener fixed at construction.
 */
package com.assaabloy.cliq.sdk.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.assaabloy.cliq.sdk.ble.ConnectionGattStatus;
import com.assaabloy.cliq.sdk.ble.GeneralGattStatus;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gatt Callback that handles the following things:
 * <ul>
 * <li>Translate and log use case relevant events from the Android Bluetooth library
 * </li><li>Handle a limited set of Gatt errors that should happen in normal usage and report all other errors as fatal
 * </li></ul>
 */
public class BleCliqBluetoothGattCallback extends BluetoothGattCallback {

    /**
     * onGattCacheInvalid, onInsufficientEncryption and onFatalError have no Android callback of
     * their own; they are produced from error statuses in the callbacks below.
     */
    public interface Listener {

        void onCharacteristicChanged(CharacteristicHandle handle, ImmutableByteArray value);

        void onCharacteristicRead(CharacteristicHandle handle, ImmutableByteArray value);

        void onCharacteristicWrite(CharacteristicHandle handle);

        void onConnectionStateChange(int newState);

        void onDescriptorWrite(DescriptorHandle descriptor);

        void onGattCacheInvalid();

        void onServicesDiscovered(List<ServiceHandle> services);

        void onInsufficientEncryption();

        void onFatalError();

        void onMtuChanged(int mtu);

        void onReadRemoteRssi(int rssi);
    }


    private final Listener listener;

    private final Logger logger = new Logger(this, "BleCliqBluetoothGattCal");


    /**
     * The listener is dereferenced in every callback without a null check, so it must not be null.
     */
    public BleCliqBluetoothGattCallback(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic androidBtCharacteristic) {
        // A new handle is built for every event, so listeners must compare handles with equals,
        // for example against the AttributeHandles constants, rather than with ==.
        final CharacteristicHandle characteristic = new CharacteristicHandle(androidBtCharacteristic);
        final ImmutableByteArray value = new ImmutableByteArray(androidBtCharacteristic.getValue());
        logger.debug(String.format("onCharacteristicChanged(gatt=%s, characteristic=%s) %s",
                gatt, AttributeHandles.toLogString(characteristic), value));

        listener.onCharacteristicChanged(characteristic, value);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic androidBtCharacteristic,
                                     final int statusCode) {
        final CharacteristicHandle characteristic = new CharacteristicHandle(androidBtCharacteristic);
        final ImmutableByteArray value = new ImmutableByteArray(androidBtCharacteristic.getValue());
        final GeneralGattStatus status = GeneralGattStatus.fromInt(statusCode);
        logger.debug(String.format("onCharacteristicRead(gatt=%s, characteristic=%s, status=%s) %s",
                gatt, AttributeHandles.toLogString(characteristic), status, value));

        // A failed read is only logged, so no listener method is called for this read.
        if (status == GeneralGattStatus.GATT_SUCCESS) {
            listener.onCharacteristicRead(characteristic, value);
        } else {
            logger.warning(String.format("Unexpected status %s. Ignoring...", status));
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic androidBtCharacteristic,
                                      final int statusCode) {
        final CharacteristicHandle characteristic = new CharacteristicHandle(androidBtCharacteristic);
        final GeneralGattStatus status = GeneralGattStatus.fromInt(statusCode);
        logger.debug(String.format("onCharacteristicWrite(gatt=%s, characteristic=%s, status=%s)",
                gatt, AttributeHandles.toLogString(characteristic), status));

        // As with reads, a failed write produces a warning and no listener call.
        if (status == GeneralGattStatus.GATT_SUCCESS) {
            listener.onCharacteristicWrite(characteristic);
        } else {
            logger.warning(String.format("Unexpected status %s. Ignoring...", status));
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int statusCode, final int newState) {
        final ConnectionGattStatus status = ConnectionGattStatus.fromInt(statusCode);
        logger.debug(String.format("onConnectionStateChange(gatt=%s, status=%s, newState=%s)",
                gatt, status, newState));

        // Only GATT_ERROR is treated as fatal. Every other status, including non-success ones, is
        // passed on with newState alone, so the listener never sees the status itself.
        if (status == ConnectionGattStatus.GATT_ERROR) {
            listener.onFatalError();
        } else {
            listener.onConnectionStateChange(newState);
        }
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt,
                                  final BluetoothGattDescriptor androidBtDescriptor,
                                  final int statusCode) {
        final DescriptorHandle descriptor = new DescriptorHandle(androidBtDescriptor);
        final GeneralGattStatus status = GeneralGattStatus.fromInt(statusCode);
        logger.debug(String.format("onDescriptorWrite(gatt=%s, descriptor=%s, status=%s)",
                gatt, AttributeHandles.toLogString(descriptor), status));

        // Descriptor writes have five outcomes. Success is forwarded and an invalid handle signals
        // a stale service cache. Missing authentication is fatal, missing encryption gets its own
        // callback, and any other status is fatal.
        if (status == GeneralGattStatus.GATT_SUCCESS) {
            listener.onDescriptorWrite(descriptor);
        } else if (status == GeneralGattStatus.GATT_INVALID_HANDLE) {
            logger.warning("Invalid GATT handle. Assuming that the service cache is stale");
            listener.onGattCacheInvalid();
        } else if (status == GeneralGattStatus.GATT_INSUF_AUTHENTICATION) {
            logger.error("Insufficient authentication! Not paired yet?");
            listener.onFatalError();
        } else if (status == GeneralGattStatus.GATT_INSUF_ENCRYPTION) {
            listener.onInsufficientEncryption();
        } else {
            logger.error(String.format("Unexpected status %s.", status));
            listener.onFatalError();
        }
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int statusCode) {
        final GeneralGattStatus status = GeneralGattStatus.fromInt(statusCode);
        logger.debug(String.format(Locale.ROOT, "onMtuChanged(gatt=%s, mtu=%d, status=%s)", gatt, mtu, status));

        // Unlike failed reads and writes, a failed MTU change is fatal.
        if (status == GeneralGattStatus.GATT_SUCCESS) {
            listener.onMtuChanged(mtu);
        } else {
            logger.warning("Invalid gatt status.");
            listener.onFatalError();
        }
    }

    @Override
    public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int statusCode) {
        final GeneralGattStatus status = GeneralGattStatus.fromInt(statusCode);
        logger.debug(String.format(Locale.ROOT, "onReadRemoteRssi(gatt=%s, rssi=%d, status=%s)", gatt, rssi, status));

        // A failed RSSI read is dropped without even a warning; only the debug line above records
        // it.
        if (status == GeneralGattStatus.GATT_SUCCESS) {
            listener.onReadRemoteRssi(rssi);
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int statusCode) {
        final GeneralGattStatus status = GeneralGattStatus.fromInt(statusCode);
        logger.debug(String.format("onServicesDiscovered(gatt=%s, status=%s)", gatt, status));

        // A discovery failure and an empty service list are both fatal, so onServicesDiscovered is
        // only called with at least one service.
        if (status != GeneralGattStatus.GATT_SUCCESS) {
            logger.warning("Invalid gatt status.");
            listener.onFatalError();
        } else {
            final List<BluetoothGattService> services = gatt.getServices();
            if (services.isEmpty()) {
                logger.assertion("Device had no services!");
                listener.onFatalError();
            } else {
                // Each Android service is wrapped in order. The same pass builds one multi-line
                // info log: a count header such as "Discovered 3 services:" followed by one
                // ServiceHandle{...} line per service.
                final List<ServiceHandle> servies = new ArrayList<>(services.size());
                final StringBuilder logMessage = new StringBuilder(
                        String.format(Locale.ROOT, "Discovered %d services:", services.size()));
                for (final BluetoothGattService androidBtService : services) {
                    final ServiceHandle service = new ServiceHandle(androidBtService);
                    servies.add(service);
                    logMessage.append('\n').append(AttributeHandles.toLogString(service));
                }
                logger.info(logMessage.toString());
                listener.onServicesDiscovered(servies);
            }
        }
    }
}
