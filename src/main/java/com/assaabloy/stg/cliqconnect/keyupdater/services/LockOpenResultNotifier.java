/*
 * Turns a cylinder open result into a BleKeyLockOpenResult event for the given MAC and posts it on
 * the shared event bus.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyLockOpenResult;

public final class LockOpenResultNotifier {

    private LockOpenResultNotifier() {
    }

    public static void notify(
            MacAddress macAddress, BleCliqCylinderOpenResult result, String message) {
        // Only a timeout is reported as retryable.
        boolean retry;
        // Switching on a null result throws NullPointerException. Any value other than TIMEOUT
        // falls to default and is reported without retry.
        switch (result) {
            case TIMEOUT:
                retry = true;
                break;
            default:
                retry = false;
        }
        final BleKeyLockOpenResult blePdBleKeyLockOpenResult;
        if (retry) {
            blePdBleKeyLockOpenResult =
                    BleKeyLockOpenResult.createForRetry(macAddress, result, message);
        } else {
            blePdBleKeyLockOpenResult =
                    BleKeyLockOpenResult.createWithoutRetry(macAddress, result, message);
        }
        // Subscribers learn whether to retry from the event type chosen above; nothing is returned
        // to the caller.
        EventBusProvider.post(blePdBleKeyLockOpenResult);
    }
}
