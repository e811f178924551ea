/*
 * Callbacks for BLE key outcomes, each keyed by the key's MAC address. They cover local unpair
 * failure, online open, and activation, with activation failures split by cause and most failures
 * carrying a formatted error message. BleCliqKeyOnlineOpenListener calls the online-open success
 * and failure methods.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.stg.android.util.MacAddress;

public interface BleKeyServiceListener {

  void onBleKeyUnpairFailedLocally(MacAddress macAddress);

  void onBleKeyOnlineOpenSucceeded(MacAddress macAddress, BleCliqKey bleCliqKey);

  void onBleKeyOnlineOpenFailure(MacAddress macAddress, String errorMessage);

  void onBleKeyActivateSuccess(MacAddress macAddress);

  void onBleKeyActivateGenericFailure(MacAddress macAddress, String errorMessage);

  void onBleKeyActivateWrongPin(MacAddress macAddress, int attemptsLeft, String errorMessage);

  void onBleKeyActivateTimeOutFailure(MacAddress macAddress, String errorMessage);

  void onBleKeyActivateNoKConnectFailure(MacAddress macAddress, String errorMessage);

  void onBleKeyActivateAuthenticationFailure(MacAddress macAddress, String errorMessage);

  void onBleKeyActivateOnlineOpenFailure(MacAddress macAddress, String errorMessage);

  void onBleKeyActivateOnlineOpenSuccess(MacAddress macAddress, BleCliqKey bleCliqKey);
}
