/*
 * Publishes commands and responses exchanged with a key as broadcasts local to this app, each
 * carrying the key's MAC address and the payload under shared extra names. The two send methods
 * differ only in the action string, so receivers filter on the action to tell commands from
 * responses.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.android.util.MacAddress;

class AsyncMessageSender {

    private final LocalBroadcastManager broadcastManager;

    AsyncMessageSender(final Context context) {
        // The broadcast manager is fetched through the application context rather than the
        // caller's context.
        this.broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    void sendCommand(final MacAddress macAddress, final CliqBleCommand data) {
        // Local broadcasts reach only receivers registered in this app process. The MAC address
        // and payload travel as Intent extras, so their types must fit a putExtra overload.
        broadcastManager.sendBroadcast(new Intent("BleCliqKeyAsyncMessageB.ACTION_COMMAND_RECEIVED")
                .putExtra("BleCliqKeyAsyncMessageB.EXTRA_MAC_ADDRESS", macAddress)
                .putExtra("BleCliqKeyAsyncMessageB.EXTRA_DATA", data));
    }

    void sendResponse(final MacAddress macAddress, final CliqBleResponse data) {
        broadcastManager.sendBroadcast(new Intent("BleCliqKeyAsyncMessageB.ACTION_RESPONSE_RECEIVED")
                .putExtra("BleCliqKeyAsyncMessageB.EXTRA_MAC_ADDRESS", macAddress)
                .putExtra("BleCliqKeyAsyncMessageB.EXTRA_DATA", data));
    }

}
