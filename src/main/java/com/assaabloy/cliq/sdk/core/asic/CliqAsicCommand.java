package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ImmutableByteArray;

/**
 * Encapsulates a ASIC command. The internal data is an immutable byte buffer that can be passed along directly to the
 * communication layer (such as BLE) once it's built. Commands can be reconstructed from bytes using
 * {@link #fromBytes(ImmutableByteArray)}.
 */
public class CliqAsicCommand extends AsicFrame {

    private static final long serialVersionUID = 6179378361882541550L;

	CliqAsicCommand(ImmutableByteArray raw) {
        super(raw);
        // Rejects any frame type other than COMMAND, so every instance holds a command frame.
        if (super.getFrameType() != FrameType.COMMAND) {
            throw new IllegalArgumentException("Raw command was not a command.");
        }
    }

    static ImmutableByteArray buildCommand(byte fCode, byte destAddress, CliqAsicCommandCode commandCode, ImmutableByteArray data) {
    	return AsicFrame.buildWithChecksum(FrameType.COMMAND, fCode, destAddress, commandCode.toByte(), data);
    }

    /**
     * Deserialize a command and return a new command object initialized with it, or null if the input did not represent
     * a command.
     *
     * @param data
     *            Serialized command bytes.
     * @return The same command represented by the bytes, or null if it could not be deserialized.
     */
    public static CliqAsicCommand fromBytes(ImmutableByteArray data) {
        // Only the IllegalArgumentException from construction becomes null. Any other exception
        // from parsing the frame propagates.
        try {
            return new CliqAsicCommand(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public CliqAsicCommandCode getCommandCode() {
    	return super.getCommandCode();
    }

    /**
     * Same as buildCommand, but the frame is built through buildEncrypted with the given
     * session.
     */
    static ImmutableByteArray buildSessionCommand(CliqAsicSession session, byte fCode, byte destAddress, CliqAsicCommandCode commandCode, ImmutableByteArray data) {
    	return AsicFrame.buildEncrypted(session, FrameType.COMMAND, fCode, destAddress, commandCode.toByte(), data);
    }

}
