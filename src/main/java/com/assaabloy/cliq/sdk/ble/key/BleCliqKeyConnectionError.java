/*
 * Serializable value naming why a key connection failed: one of three types, set once at
 * construction and shown by toString.
 */
package com.assaabloy.cliq.sdk.ble.key;

import java.io.Serializable;

/**
 * Why a connection failed; the type is the only detail.
 */
public class BleCliqKeyConnectionError implements Serializable {

    /**
     * A fixed serial version keeps serialized instances compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    private final Type type;

    public BleCliqKeyConnectionError(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BleCliqKeyConnectionError{" +
                "type=" + type +
                '}';
    }

    public enum Type {
        BROKEN_KEY,
        INVALID_BONDING,
        BLE_TIMEOUT
    }
}
