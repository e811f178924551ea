/*
 * Checked exception for a failed firmware upgrade that carries, besides its message, an
 * AbstractBleCliqKeyBleFwUpgradeError.Type, which catchers read through getType.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

class FirmwareUpgradeException extends Exception {
    private static final long serialVersionUID = -4119022907581136582L;

    private final AbstractBleCliqKeyBleFwUpgradeError.Type type;

    FirmwareUpgradeException(String message, AbstractBleCliqKeyBleFwUpgradeError.Type type) {
        super(message);
        this.type = type;
    }

    AbstractBleCliqKeyBleFwUpgradeError.Type getType() {
        return type;
    }
}
