/*
 * Serializable value naming why a connection failed: one of two types, set once at construction
 * and shown by toString.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import java.io.Serializable;

/**
 * Why a connection failed; the type is the only detail.
 */
public class BleCliqPdConnectionError implements Serializable {

    /**
     * A fixed serial version keeps serialized instances compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    private final Type type;

    public BleCliqPdConnectionError(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BleCliqPdConnectionError{" +
                "type=" + type +
                '}';
    }

    public enum Type {
        BROKEN_KEY,
        BLE_TIMEOUT
    }
}
