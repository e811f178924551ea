/*
 * Shared GATT plumbing of the BLE device stand-ins (key, PD) under Robolectric: the device
 * advertises through the shadowed LE scanner and answers as the GATT peer of the app's
 * BluetoothGatt, through ShadowBluetoothDevice's connection hook and ShadowBluetoothGatt.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class GattPeer {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The SDK drops a device it has not seen for 6 s; a device in range advertises each second. */
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    protected final Context context;
    protected final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Runnable advertising = this::advertiseOnce;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange;
    private int connections;
    private int rssi = -60;

    protected GattPeer(Context context, String address) {
        this.context = context.getApplicationContext();
        device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** The advertising data (AD structures) the device sends. */
    protected abstract byte[] advertisingData();

    /** A write from the app to one of the device's characteristics. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    /** Comes into range: advertises now and every second until {@link #leaveRange()}. */
    public void advertise() {
        inRange = true;
        main.removeCallbacks(advertising);
        main.post(advertising);
    }

    public void leaveRange() {
        inRange = false;
        main.removeCallbacks(advertising);
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address());
        }
    }

    public String address() {
        return device.getAddress();
    }

    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }

    /** How many times the app has connected to the device. */
    public int getConnections() {
        return connections;
    }

    public int getBondState() {
        return device.getBondState();
    }

    private void advertiseOnce() {
        if (!inRange) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && scan.scanFilters() != null
                    && scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        gatt = newGatt;
        connections++;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        // Answers after connectGatt has returned, as a radio does.
        main.post(() -> {
            if (inRange) {
                shadow.notifyConnection(address());
            }
        });
    }

    /** Called when the app's link is up; a peripheral that starts pairing does it here. */
    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    protected static BluetoothGattService newService(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** The services the next connection discovers. */
    protected void setServices(BluetoothGattService... offered) {
        services.clear();
        services.addAll(Arrays.asList(offered));
    }

    /** Drops the link a moment later, as a device that restarts does; it keeps advertising. */
    protected void restart() {
        later(() -> {
            if (isConnected()) {
                ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address());
            }
        }, 300);
    }

    /** Runs on the device's side after a delay (radio and processing time). */
    protected void later(Runnable action, long delayMillis) {
        main.postDelayed(action, delayMillis);
    }

    protected static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    protected static void setText(BluetoothGattCharacteristic characteristic, String text) {
        characteristic.setValue(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Sends a notification, if the app has enabled them on the characteristic. */
    protected void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC_DESCRIPTOR);
        if (app != null && isConnected() && ccc != null
                && Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** Bonds as a peripheral that starts pairing does, and tells the phone as Android does. */
    protected void bond() {
        setBondState(BluetoothDevice.BOND_BONDING);
        setBondState(BluetoothDevice.BOND_BONDED);
    }

    protected void unbond() {
        setBondState(BluetoothDevice.BOND_NONE);
    }

    private void setBondState(int state) {
        int previous = device.getBondState();
        ((ShadowBluetoothDevice) Shadow.extract(device)).setBondState(state);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    /** AD structure: length, type, data. */
    protected static byte[] adStructure(int type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    protected static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static BluetoothAdapter adapter() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Passes the shadow's callbacks on to the app and hands the app's writes to the device. */
    private class Relay extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
            if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                onConnected();
            } else if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            onWrite(c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int remoteRssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
