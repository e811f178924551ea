/*
 * Builds and parses raw BLE messages laid out as message type, total length, command code, then
 * data. Reply messages insert an acknowledgement code before the data. build produces outgoing
 * command bytes. The constructor, and its null-returning wrapper fromBytes, split received bytes
 * into the fields that equals and hashCode compare.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.io.Serializable;
import java.util.Objects;

class BleRawCommand implements Serializable {
    private static final long serialVersionUID = 3942222070672264L;

    /**
     * The received message as given, returned by toBytes; it takes no part in equals.
     */
    private final ImmutableByteArray bytes;

    private final BleMessageType messageType;
    private final CliqBleCommandCode commandCode;
    private final CliqAsicAcknowledgementCode responseCode;
    private final ImmutableByteArray data;

    /**
     * Always writes the COMMAND type, and byte 1 counts the whole message including the three
     * header bytes, so two data bytes give a length of 5.
     */
    static ImmutableByteArray build(
            CliqBleCommandCode commandCode,
            ImmutableByteArray data) {
        final int length = data.length() + 3;
        byte[] commandBytes = new byte[length];

        commandBytes[0] = BleMessageType.COMMAND.getValue();
        commandBytes[1] = (byte) length;
        commandBytes[2] = commandCode.toByte();
        ImmutableByteArray.arrayCopy(data, 0, commandBytes, 3, data.length());

        return new ImmutableByteArray(commandBytes);
    }

    /**
     * Gives null for any IllegalArgumentException from the constructor, such as a message that is
     * too short, a length byte that disagrees with the real size, or an unknown message type.
     */
    public static BleRawCommand fromBytes(ImmutableByteArray bytes) {
        BleRawCommand rawCommand = null;
        try {
            rawCommand = new BleRawCommand(bytes);
        }
        catch (IllegalArgumentException e) {
            // return null
        }
        return rawCommand;
    }

    BleMessageType getMessageType() {
        return messageType;
    }

    @Override
    public boolean equals(Object obj) {
        boolean areEqual = this == obj;
        if (!areEqual && (obj != null) && (getClass() == obj.getClass())) {
            BleRawCommand that = (BleRawCommand) obj;
            areEqual = (messageType == that.messageType)
                    && (commandCode == that.commandCode)
                    && (responseCode == that.responseCode)
                    && data.equals(that.data);
        }
        return areEqual;
    }

    public CliqBleCommandCode getCommandCode() {
        return commandCode;
    }

    public ImmutableByteArray getData() {
        return data;
    }

    CliqAsicAcknowledgementCode getResponseCode() {
        return responseCode;
    }

    @Override
    public int hashCode() {
        // responseCode goes through Objects.hashCode because it is null on every message that is
        // not a reply.
        int result = messageType.hashCode() * 31 + commandCode.hashCode();
        result = result * 31 + Objects.hashCode(responseCode);
        result = result * 31 + data.hashCode();
        return result;
    }

    public ImmutableByteArray toBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "CliqBleRawCommand{"
                + "msgType=" + messageType
                + ", commandCode=" + commandCode
                + ", responseCode=" + responseCode
                + ", data=" + data
                + '}';
    }

    /**
     * Unlike in AsicFrame, the length byte here is the total message size, read unsigned, and
     * there is no checksum; the array must match that size exactly.
     */
    BleRawCommand(ImmutableByteArray bytes) {
        if (bytes.length() < 3) {
            throw new IllegalArgumentException(
                    String.format("Num bytes in command (%d) was less than expected (min %d)",
                            bytes.length(), 3));
        }

        this.bytes = bytes;

        messageType = BleMessageType.fromByte(bytes.get(0));
        int declaredNumBytes = ByteUtil.byteToInt(bytes.get(1));
        if (bytes.length() != declaredNumBytes) {
            throw new IllegalArgumentException(
                    String.format("Num bytes in command (%d) differs from expected length (%d)",
                            bytes.length(), declaredNumBytes));
        }
        commandCode = CliqBleCommandCode.fromByte(bytes.get(2));
        // Reply frames carry an acknowledgement code before the data
        if (messageType == BleMessageType.REPLY) {
            // Replies need the extra acknowledgement byte, so a four-byte minimum applies here; a
            // three-byte reply is rejected instead of being read past its end.
            if (bytes.length() < 4) {
                throw new IllegalArgumentException(
                    String.format("Num bytes in command (%d) was less than expected (min %d)",
                            bytes.length(), 4));
            }
            responseCode = CliqAsicAcknowledgementCode.fromByte(bytes.get(3));
            // Data runs from index 4 to the declared end, so a reply of exactly 4 bytes yields
            // empty data.
            data = bytes.getRange(4, declaredNumBytes);
        }
        else {
            responseCode = null;
            // Messages other than replies start their data right after the command code.
            data = bytes.getRange(3, declaredNumBytes);
        }
    }
}
