/*
 * Builds command frames for the chip protocol. Each create method takes the next value from one
 * shared sequence counter and packs its low five bits under flag bits 0x80 with withAddress. It
 * then passes a leading byte (0x40, or 0xa0 for createPdReqVer), that address byte, a command code
 * and a payload to CliqAsicCommand. Session-based methods either hand the session to
 * buildSessionCommand or build their payload from it. createAuth needs setRandomOne to have been
 * called on the session first, or it throws IllegalStateException.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.util.concurrent.atomic.AtomicInteger;

public class CliqAsicCommandFactory {

    /**
     * Shared one-byte payloads for the BLE_SESSION commands: ONE opens a session and ZERO closes
     * it.
     */
    private static final ImmutableByteArray ONE = new ImmutableByteArray((byte) 1);

    private static final ImmutableByteArray ZERO = new ImmutableByteArray((byte) 0);

    /**
     * Turns each PIN digit into its ASCII character byte, so digits 1, 2, 3, 4 become 0x31 0x32
     * 0x33 0x34. Character.forDigit gives the null character, byte 0, for a value outside 0..9.
     */
    private static ImmutableByteArray toPinBytes(PinCode code) {
        int[] digits = code.getDigits();
        byte[] data = new byte[digits.length];
        for (int i = 0; i < digits.length; i++) {
            data[i] = (byte) Character.forDigit(digits[i], 10);
        }
        return new ImmutableByteArray(data);
    }

    /**
     * One counter per factory instance, shared by all its commands. getAndIncrement keeps the
     * numbers distinct across threads, but only the low five bits reach the frame, so the value on
     * the wire repeats every 32 commands.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    public CliqAsicCommand createActivation(CliqAsicSession session) {
        return createSetActivation(session, (byte) 1);
    }

    public CliqAsicCommand createAuth(CliqAsicSession session) {
        // The nonce placed after the code is the same one validateAuthenticationCodeTwo later
        // mixes into the second key.
        ImmutableByteArray payload = session.computeAuthCodeOne().add(session.getNonce());
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.AUTH, payload
        ));
    }

    public CliqAsicCommand createAuthPin(CliqAsicSession session, PinCode code) {
        ImmutableByteArray pinBytes = toPinBytes(code);
        // One extra byte 0x01 follows the PIN digits, so a four-digit PIN gives a five-byte
        // payload.
        return new CliqAsicCommand(CliqAsicCommand.buildSessionCommand(
            session,
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.AUTH_PIN, pinBytes.add(new byte[]{0x01})
        ));
    }

    public CliqAsicCommand createCloseBleSession() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.BLE_SESSION, ZERO
        ));
    }

    public CliqAsicCommand createDeactivation(CliqAsicSession session) {
        return createSetActivation(session, (byte) 0);
    }

    public CliqAsicCommand createOpenBleSession() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.BLE_SESSION, ONE
        ));
    }

    /**
     * The same empty REQ_VER request as createReqVer, except that the leading byte is 0xa0 instead
     * of 0x40.
     */
    public CliqAsicCommand createPdReqVer() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0xa0,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.REQ_VER, ImmutableByteArray.EMPTY
        ));
    }

    public CliqAsicCommand createReadMarking() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.RD_MARKING, ImmutableByteArray.EMPTY
        ));
    }

    public CliqAsicCommand createReadStatus() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.RD_KEY_STATUS, ImmutableByteArray.EMPTY
        ));
    }

    public CliqAsicCommand createReqDiag() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.REQ_DIAG, ImmutableByteArray.EMPTY
        ));
    }

    /**
     * Without a session this sends an empty connect packet; the overload that takes a session
     * fills the packet from it.
     */
    public CliqAsicCommand createReqPres() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.REQ_PRES, SessionConnectPacket.buildEmptyPacket()
        ));
    }

    public CliqAsicCommand createReqVer() {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.REQ_VER, ImmutableByteArray.EMPTY
        ));
    }

    public CliqAsicCommand createSetConnectPin(CliqAsicSession session, PinCode code) {
        ImmutableByteArray pinBytes = toPinBytes(code);
        return new CliqAsicCommand(CliqAsicCommand.buildSessionCommand(
            session,
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.SET_CONNECT_PIN, pinBytes
        ));
    }

    public CliqAsicCommand createReqPres(CliqAsicSession session) {
        return new CliqAsicCommand(CliqAsicCommand.buildCommand(
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.REQ_PRES, SessionConnectPacket.buildConnectPacket(session)
        ));
    }

    /**
     * Shared by createActivation and createDeactivation, which pass mode 1 and mode 0 as the
     * single payload byte.
     */
    private CliqAsicCommand createSetActivation(CliqAsicSession session, byte mode) {
        return new CliqAsicCommand(CliqAsicCommand.buildSessionCommand(
            session,
            (byte) 0x40,
            withAddress((byte) 0x80, sequence.getAndIncrement()),
            CliqAsicCommandCode.SET_ACTIVATION, new ImmutableByteArray(mode)
        ));
    }

    // Keeps the upper three bits of flags and puts the lower five bits of address below them.
    private static byte withAddress(byte flags, int address) {
        // Example with flags 0x80 and counter value 37: 0x80 & 0xE0 is 0x80 and 37 & 0x1F is 5,
        // giving 0x85. A negative counter after overflow still works, since -1 & 0x1F is 31. The
        // top bits 100 are the pattern the port-address enum maps to HOST_SYSTEM.
        return (byte) ((flags & 0b11100000) | (address & 0b00011111));
    }
}
