/*
 * Base for the light indication commands, whose payload is built from a mode byte; IndicatorMode
 * supplies the byte values that are passed to PdIndicationCommand.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ImmutableByteArray;

abstract class Indicator extends PdIndicationCommand {
    Indicator(IndicationType type, IndicatorMode mode) {
        super(type, new ImmutableByteArray(mode.getValue()));
    }

    private static final long serialVersionUID = 643007174484948635L;
    
    /**
     * Each mode's byte is what the constructor passes on as payload.
     */
    enum IndicatorMode {
        OFF         ((byte) 0x00),
        ON          ((byte) 0x01),
        BLINK_SLOW  ((byte) 0x02),
        BLINK_FAST  ((byte) 0x03);

        private final byte value;

        IndicatorMode(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

}
