/*
 * Empty marker class: instances carry no data, so only the type matters.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble;

public class SuggestDisableBluetooth {
}
