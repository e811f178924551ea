/*
 * Concrete error for the firmware upgrade operation; it only adds a readable toString over the
 * inherited type.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

/**
 * Represents a BLE FW upgrade error.
 *
 * @see BleCliqKeyBleFwUpgradeOperation
 * @see BleCliqKeyBleFwUpgradeOperation#getError()
 * @see BleCliqKeyBleFwUpgradeOperation.Listener#onBleFwUpgradeFailure
 */
public class BleCliqKeyBleFwUpgradeError extends AbstractBleCliqKeyBleFwUpgradeError {

    private static final long serialVersionUID = -7372015086918520027L;

    /**
     * Shared fallback handed to the listener when the upgrade failed without recording an error.
     */
    public static final BleCliqKeyBleFwUpgradeError UNKNOWN = new BleCliqKeyBleFwUpgradeError(Type.UNKNOWN);

    public BleCliqKeyBleFwUpgradeError(Type type) {
        super(type);
    }

    @Override
    public String toString() {
        return "BleCliqKeyBleFwUpgradeError{" +
                "type=" + getType() +
                '}';
    }
}
