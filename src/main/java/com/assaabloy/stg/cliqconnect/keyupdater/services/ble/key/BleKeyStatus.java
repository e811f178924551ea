package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

/**
 * Phases of a BLE key. The comments group the states by the flow that uses them.
 */
public enum BleKeyStatus  {

  DISCONNECTED,

  //Connection flow.
  CONNECTING,
  PAIRING,
  UNPAIRING,
  IDENTIFYING,
  IDLE,

  //Key update flow.
  UPDATING,

  //Online Open flow.
  ONLINE_OPENING,

  //Activation flow.
  AWAITING_PIN,
  ACTIVATING,
  DEACTIVATING,
  CHANGING_PIN,
  OAD
}
