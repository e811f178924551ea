/*
 * Wraps a raw BLE frame parsed by BleRawCommand and accepts it only when its message type is
 * COMMAND; buildRaw lets the factory in this package encode a code and data through the inherited
 * build.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ImmutableByteArray;

public class CliqBleCommand extends BleRawCommand {

    private static final long serialVersionUID = -3438133560605884316L;

    static ImmutableByteArray buildRaw(CliqBleCommandCode commandCode, ImmutableByteArray data) {
        return build(commandCode, data);
    }

    /**
     * Returns null instead of passing on the constructor's IllegalArgumentException when a frame
     * is not a command.
     */
    public static CliqBleCommand fromBytes(ImmutableByteArray rawBytes) {
        try {
            return new CliqBleCommand(rawBytes);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    CliqBleCommand(ImmutableByteArray raw) {
        super(raw);
        if (super.getMessageType() != BleMessageType.COMMAND) {
            throw new IllegalArgumentException("Raw command was not a command.");
        }
    }

    @Override
    public String toString() {
        return "CliqBleCommand{" +
            "commandCode=" + getCommandCode() +
            ", data=" + getData() +
            '}';
    }
}
