/*
 * Turns system Bluetooth adapter broadcasts into app events on the event bus. Only
 * ACTION_STATE_CHANGED intents are examined. STATE_ON posts SystemBluetoothEnabled and STATE_OFF
 * posts SystemBluetoothDisabled, while the two transitional states are only logged. Any other
 * value, including a missing state extra, is reported as an assertion.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothEnabled;

import java.util.Locale;

public class BluetoothStateChangeBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The tag is exactly 23 characters, the maximum log tag length on older Android releases.
     */
    private static final String TAG = "BluetoothStateChangeBro";
    /**
     * Returned when the intent lacks EXTRA_STATE. It matches none of the four handled states, so
     * that case ends in the default branch.
     */
    private static final int NO_VALUE = -1;

    private final Logger logger = new Logger(this, TAG);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));

        // Broadcasts with any other action are ignored without logging anything further.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
        {
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, NO_VALUE);

            switch (newState)
            {
                case BluetoothAdapter.STATE_TURNING_ON:
                    logger.info("Bluetooth is turning on...");
                    break;

                case BluetoothAdapter.STATE_ON:
                    logger.info("Bluetooth was turned on.");
                    EventBusProvider.post(new SystemBluetoothEnabled());
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    logger.info("Bluetooth is turning off...");
                    break;

                case BluetoothAdapter.STATE_OFF:
                    logger.info("Bluetooth was turned off.");
                    EventBusProvider.post(new SystemBluetoothDisabled());
                    break;

                default:
                    // Locale.ROOT makes the number format the same on every device locale.
                    logger.assertion(String.format(Locale.ROOT, "Unexpected bluetooth state: %d.", newState));
            }
        }
    }
}
