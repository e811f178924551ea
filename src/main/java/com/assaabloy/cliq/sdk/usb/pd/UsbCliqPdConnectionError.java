/*
 * Serializable value that names a connection failure by a single enum constant, which toString
 * also shows.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import java.io.Serializable;

/**
 * Why a connection failed; the type is the only detail.
 */
public class UsbCliqPdConnectionError implements Serializable {

    /**
     * A fixed serial version keeps old serialized instances readable while the field layout stays
     * the same.
     */
    private static final long serialVersionUID = 1L;

    private final Type type;

    public UsbCliqPdConnectionError(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "UsbCliqPdConnectionError{" +
                "type=" + type +
                '}';
    }

    /**
     * Java serializes enum constants by name, so renaming a constant breaks reading errors saved
     * under the old name.
     */
    public enum Type {
        UNKNOWN,
        USB_TIMEOUT,
        OPEN_FAILED,
        NO_PERMISSION,
        BROKEN_KEY,
        PERMISSION_DENIED
    }
}
