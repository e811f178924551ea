package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;

/**
 * Base class used to construct all PD_INDICATION commands.
 * <p>
 * The payload consists of the indication type byte followed by the indication specific data.
 * </p>
 */
abstract class PdIndicationCommand extends CliqBleCommand {
    /**
     * Fixed so that serialized commands stay readable across builds of this class.
     */
    private static final long serialVersionUID = -8995560631298267957L;

    PdIndicationCommand(final IndicationType type, final ImmutableByteArray data) {
        // The payload is the one indication code byte followed by the data bytes, joined through
        // hex strings. For example, BUZZER with data 0A0B gives 070A0B.
        super(buildRaw(CliqBleCommandCode.PD_INDICATION,
                ImmutableByteArray.fromHexString(ByteUtil.bytesToHexString(type.getCode()) + data.toHexString())));
    }
}
