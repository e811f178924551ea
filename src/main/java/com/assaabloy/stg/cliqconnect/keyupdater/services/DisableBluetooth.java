package com.assaabloy.stg.cliqconnect.keyupdater.services;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.main.dialog.event.SerializableAction;

/**
 * Confirm action of the dialog that suggests turning Bluetooth off: turns the adapter off.
 */
class DisableBluetooth implements SerializableAction {

    private static final long serialVersionUID = -5125069307853496931L;

    @Override
    public void performAction() {
        BluetoothManager bluetoothManager = ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothManager.getAdapter().disable();
    }
}
