/*
 * Robolectric test that registers an anonymous BleStateReceiver which logs each callback into a
 * string. It sends adapter-state broadcasts before and after unregistering and checks the exact
 * sequence of calls. A turning-off state must produce no call, a broadcast after unregistering
 * must be ignored, and a second unregister must not throw.
 */
package com.assaabloy.cliq.sdk.ble;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bluetooth on and off broadcasts reach the receiver while it is registered, and only then.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleStateReceiverTest {

    /**
     * Records callbacks in the order they arrive, so the assertion checks both which calls
     * happened and their order.
     */
    private final StringBuilder calls = new StringBuilder();

    private final BleStateReceiver receiver = new BleStateReceiver() {
        @Override
        protected void onBleEnabled() {
            calls.append("on ");
        }

        @Override
        protected void onBleDisabled() {
            calls.append("off ");
        }
    };

    /**
     * The broadcast is queued on the main looper; idling it makes onReceive run before this method
     * returns.
     */
    private static void sendState(int state) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsStateChangesUntilUnregistered() {
        receiver.register(RuntimeEnvironment.getApplication());

        // An intermediate state that should produce no callback, since the expected text has no
        // entry for it.
        sendState(BluetoothAdapter.STATE_TURNING_OFF);
        sendState(BluetoothAdapter.STATE_OFF);
        sendState(BluetoothAdapter.STATE_ON);
        receiver.unregister();
        // Sent after unregistering, so it must not append another "off ".
        sendState(BluetoothAdapter.STATE_OFF);
        // Unregistering twice must be tolerated without an exception.
        receiver.unregister();

        // Trace: TURNING_OFF adds nothing, OFF adds "off ", ON adds "on ", and the final OFF is
        // ignored, leaving "off on ".
        assertEquals("off on ", calls.toString());
    }
}
