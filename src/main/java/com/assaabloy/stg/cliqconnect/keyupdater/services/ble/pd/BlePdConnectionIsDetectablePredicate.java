/*
 * Tests whether a BLE PD connection is in the DISCONNECTED state and in range; a null connection
 * is never detectable.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

import androidx.annotation.Nullable;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.stg.android.util.function.Predicate;

import static com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState.DISCONNECTED;

/**
 * Predicate determining if a BLE PD connection is disconnected and in range,
 * and so can be detected.
 */
class BlePdConnectionIsDetectablePredicate implements Predicate<BleCliqPdConnection> {

    @Override
    public boolean test(@Nullable BleCliqPdConnection connection) {
        // All three checks must hold; the null check comes first, so the getters are never called
        // on null.
        return null != connection &&
                connection.getState() == DISCONNECTED &&
                connection.isInRange();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Instances hold no state, so any two are equal, and the fixed hash code agrees with that.
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        return true;
    }

    @Override
    public int hashCode() {
        return 1711;
    }

}
