/*
 * Error value carrying a single failure Type, shared by the BLE firmware upgrade and init-OAD
 * errors. Equality and hash depend only on that type and the exact runtime class, so subclasses
 * with the same type never compare equal.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a BLE FW upgrade error.
 *
 * @see BleCliqKeyBleFwUpgradeOperation
 * @see BleCliqKeyBleFwUpgradeOperation#getError()
 * @see BleCliqKeyBleFwUpgradeOperation.Listener#onBleFwUpgradeFailure
 */
public abstract class AbstractBleCliqKeyBleFwUpgradeError implements Serializable {

    private static final long serialVersionUID = -7372015086918520027L;

    private final Type type;

    AbstractBleCliqKeyBleFwUpgradeError(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractBleCliqKeyBleFwUpgradeError e = (AbstractBleCliqKeyBleFwUpgradeError) o;
        return type == e.type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }

    /**
     * Set from the FirmwareUpgradeException type raised while enabling notifications, waiting or
     * writing the header; BLE_DISCONNECTED comes from setErrorDisconnected, and UNKNOWN is the
     * fallback when no error was recorded.
     */
    public enum Type {
        BLE_DISCONNECTED,
        CHARACTERISTIC_NOT_READY,
        WRITE_HEADER_FAILED,
        ENABLE_NOTIFICATION_FAILED,
        STILL_BUSY,
        UNKNOWN,
    }

}
