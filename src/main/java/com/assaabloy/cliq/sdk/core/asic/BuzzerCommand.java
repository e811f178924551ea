/*
 * Builds an indication command that drives the buzzer, with a payload built from the chosen mode's
 * byte.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ImmutableByteArray;

class BuzzerCommand extends PdIndicationCommand {
    BuzzerCommand(BuzzerMode mode) {
        super(IndicationType.BUZZER, new ImmutableByteArray(mode.getValue()));
    }

    private static final long serialVersionUID = 3219335620194668534L;

    /**
     * Byte codes for the buzzer modes; getValue supplies the byte the constructor puts in the
     * payload.
     */
    enum BuzzerMode {
        OFF((byte) 0x00),
        ONE_BEEP((byte) 0x01),
        ONE_LONG_BEEP((byte) 0x02),
        KEY_REMINDER_OFF((byte) 0x03),
        KEY_REMINDER_FINISHED_OK((byte) 0x04),
        KEY_REMINDER_FINISHED_WITH_ERROR((byte) 0x05);

        private final byte value;

        BuzzerMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }
}
