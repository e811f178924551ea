/*
 * Concrete error for the init-OAD operation; it only adds a readable toString over the inherited
 * type.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

/**
 * Represents an init OAD error.
 *
 * @see BleCliqKeyInitOadOperation
 * @see BleCliqKeyInitOadOperation#getError()
 * @see BleCliqKeyInitOadOperation.Listener#onInitOadFailure
 */
public class BleCliqKeyInitOadError extends AbstractBleCliqKeyBleFwUpgradeError {

    private static final long serialVersionUID = -6611026304650412104L;

    /**
     * Shared fallback used by notifyFailure when no error was recorded.
     */
    public static final BleCliqKeyInitOadError UNKNOWN = new BleCliqKeyInitOadError(Type.UNKNOWN);

    public BleCliqKeyInitOadError(Type type) {
        super(type);
    }

    @Override
    public String toString() {
        return "BleCliqKeyInitOadError{" +
                "type=" + getType() +
                '}';
    }
}
