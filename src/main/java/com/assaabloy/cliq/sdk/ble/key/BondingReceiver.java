/*
 * Watches Android bond-state broadcasts for one device address and turns them into onBonded and
 * onBondingFailed callbacks. registerOn registers on the application context and installs an
 * unregister action bound to that context. unregister runs whatever action is current, so calling
 * it before registering does nothing, and an IllegalArgumentException from a repeated unregister
 * is only logged. The rebonding flag carries state across broadcasts, so a bond cleared while
 * re-bonding is not mistaken for a failed bond.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Locale;

class BondingReceiver extends BroadcastReceiver {
    private final Logger logger;
    private final MacAddress deviceAddress;
    private final BondListener listener;
    private boolean rebonding;
    /**
     * Volatile because registerOn and unregister may run on different threads; it starts as a
     * no-op.
     */
    private volatile Runnable unregisterAction;

    BondingReceiver(MacAddress deviceAddress, BondListener listener) {
        logger = new Logger(this, "BondingReceiver");
        rebonding = false;
        unregisterAction = new Runnable() {
            @Override public void run() {
                doNothing();
            }
        };
        this.deviceAddress = deviceAddress;
        this.listener = listener;
    }

    void registerOn(Context context) {
        logger.debug(String.format("register(context=[%s])", context));
        // Capturing the application context makes unregister use the same context the receiver was
        // registered on.
        final Context appContext = context.getApplicationContext();
        unregisterAction = new Runnable() {
            @Override public void run() {
                unregisterFrom(appContext);
            }
        };
        appContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    void unregister() {
        logger.debug("unregister()");
        try {
            unregisterAction.run();
        } catch (IllegalArgumentException e) {
            logger.verbose("Receiver could not be unregistered. Perhaps it's already unregistered.", e);
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));

        String action = intent.getAction();
        // Broadcasts for other devices, or without a device extra (address null), are ignored.
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && deviceAddress.equals(getDeviceAddress(intent))) {
            handleBondStateChanged(getPreviousBondState(intent), getBondState(intent));
        }
    }

    /**
     * Coming from BOND_NONE is a fresh bond. Any other previous state, including a missing one,
     * marks a re-bond, so the BOND_NONE that may follow is not reported as a failure.
     */
    private void handleBonding(int previousBondState) {
        switch (previousBondState) {
            case BluetoothDevice.BOND_NONE:
                logger.debug(String.format("Bonding to %s...", deviceAddress));
                break;
            default:
                logger.debug(String.format("Re-bonding to %s...", deviceAddress));
                rebonding = true;
                break;
        }
    }

    /**
     * BONDED to NONE is a plain unbond with no callback. Any other route to NONE is either the end
     * of a re-bond, which clears the flag, or a failed bond. For example, BONDED, BONDING, NONE
     * logs "Bonding cleared", whereas NONE, BONDING, NONE calls onBondingFailed.
     */
    private void handleBondNone(int previousBondState) {
        switch (previousBondState) {
            case BluetoothDevice.BOND_BONDED:
                logger.info(String.format("Unbonded from %s", deviceAddress));
                break;
            default: {
                if (rebonding) {
                    logger.info(String.format("Bonding cleared for %s", deviceAddress));
                    rebonding = false;
                } else {
                    logger.warning(String.format("Bonding failed for %s", deviceAddress));
                    listener.onBondingFailed();
                }
                break;
            }
        }
    }

    /**
     * Reaching BONDED ends any re-bond before the listener is told.
     */
    private void handleBonded() {
        logger.info(String.format("Bonded to %s", deviceAddress));
        rebonding = false;
        listener.onBonded();
    }

    private void handleBondStateChanged(int previousBondState, int bondState) {
        logger.debug(String.format("handleStateChanged(previousState=[%s], currentState=[%s])",
                describeBondState(previousBondState), describeBondState(bondState)));
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                handleBondNone(previousBondState);
                break;
            case BluetoothDevice.BOND_BONDING:
                handleBonding(previousBondState);
                break;
            case BluetoothDevice.BOND_BONDED:
                handleBonded();
                break;
            // Also reached when the bond-state extra is missing, because it then reads as
            // Integer.MIN_VALUE.
            default:
                logger.assertion(String.format("Bond for %s changed to unknown state %s (from %s)",
                        deviceAddress, bondState, describeBondState(previousBondState)));
                break;
        }
    }

    private static BluetoothDevice getDeviceExtra(Intent intent) {
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }

    private static MacAddress getDeviceAddress(Intent intent) {
        BluetoothDevice device = getDeviceExtra(intent);
        return device == null ? null : new MacAddress(device.getAddress());
    }

    private static String describeBondState(int bondState) {
        String result;
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                result = "BOND_BONDED";
                break;
            case BluetoothDevice.BOND_BONDING:
                result = "BOND_BONDING";
                break;
            case BluetoothDevice.BOND_NONE:
                result = "BOND_NONE";
                break;
            // Integer.MIN_VALUE is the default that getBondState and getPreviousBondState return
            // for a missing extra.
            case Integer.MIN_VALUE:
                result = "ERROR";
                break;
            default:
                result = String.format(Locale.ROOT, "? (%d)", bondState);
                break;
        }
        return result;
    }

    private static int getBondState(Intent intent) {
        return intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
    }

    private static int getPreviousBondState(Intent intent) {
        return intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
    }

    private static void doNothing() {
    }

    private void unregisterFrom(Context context) {
        context.unregisterReceiver(this);
    }

    interface BondListener {
        void onBondingFailed();
        void onBonded();
    }
}
