/*
 * Checks that a BLE key connection passes a connection error, raised through its KeyEventListener
 * side, on to a listener registered with registerBlockingListener, together with the connection
 * itself.
 */
package com.assaabloy.cliq.sdk.ble.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.stg.android.util.MacAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection error from the GATT side reaches the connection's listeners with the connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyConnectionErrorTest {

    @Test
    public void connectionErrorReachesListeners() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric supplies the Bluetooth adapter, so getRemoteDevice can build a device object
        // for the MAC without any hardware.
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        MacAddress address = new MacAddress("00:11:22:33:44:55");
        BleCliqKeyConnectionImp connection = new BleCliqKeyConnectionImp(context, CliqCache.getInstance(),
                address, new Handler(Looper.getMainLooper()), new AsyncMessageSender(context),
                adapter.getRemoteDevice(address.toString()), "key", -60, BleCliqPairingMode.NO_PAIRING,
                true, false);
        // Filled in call order, connection first and error second, so its size shows how often the
        // callback ran.
        List<Object> received = new ArrayList<>();
        connection.registerBlockingListener(new BleCliqKeyConnection.Listener() {
            @Override
            public void onConnectionError(BleCliqKeyConnection c, BleCliqKeyConnectionError error) {
                received.add(c);
                received.add(error);
            }
        });
        // The error is created here so that assertSame below can check that this same instance
        // arrives, not a copy or a wrapper.
        BleCliqKeyConnectionError error = new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.BLE_TIMEOUT);

        ((KeyEventListener) connection).onConnectionError(error);

        // Two entries mean exactly one callback, and the identity checks show the listener got the
        // real connection and error unchanged.
        assertEquals(2, received.size());
        assertSame(connection, received.get(0));
        assertSame(error, received.get(1));
    }
}
