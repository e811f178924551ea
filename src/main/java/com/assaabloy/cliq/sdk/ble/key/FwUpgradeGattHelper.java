/*
 * Receives changed GATT characteristic data with its handle during a firmware upgrade, and is told
 * when GATT is no longer busy.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.ble.gatt.CharacteristicHandle;
import com.assaabloy.stg.android.util.ImmutableByteArray;

public interface FwUpgradeGattHelper {

    void onCharacteristicChanged(final CharacteristicHandle characteristicHandle, final ImmutableByteArray data);

    void setGattNotBusy();

}
