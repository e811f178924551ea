/*
 * Maps an ASIC acknowledgement code to the outcome reported for an attempt to open a cylinder.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;

public enum BleCliqCylinderOpenResult {
    SUCCESS,
    NOT_AUTHORIZED,
    NOT_VALID,
    NOT_ACTIVATED,
    PIN_DISABLED,
    NOT_IN_CYLINDER,
    TIMEOUT,
    UNKNOWN_ERROR;


    public static BleCliqCylinderOpenResult fromAcknowledgementCode(CliqAsicAcknowledgementCode ack) {
        // Any code that counts as an acknowledgement yields SUCCESS before the switch, so positive
        // codes need no case of their own.
        if (ack.isAck()) {
            return SUCCESS;
        }

        switch (ack) {
            case KEY_NOT_AUTH:
                return NOT_AUTHORIZED;
            case NOT_IN_SCHED:
                return NOT_VALID;
            case KEY_NOT_ACTIVATED:
                return NOT_ACTIVATED;
            case PIN_DISABLED:
                return PIN_DISABLED;
            case NOT_PRESENT:
                return NOT_IN_CYLINDER;
            case BLE_UPDATE_FAILED:
                return TIMEOUT;
            // Any code not listed above falls back to UNKNOWN_ERROR.
            default:
                return UNKNOWN_ERROR;
        }
    }
}
