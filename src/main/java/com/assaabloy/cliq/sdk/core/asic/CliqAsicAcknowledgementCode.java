package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ByteUtil;

/**
 * List of possible ASIC acknowledge codes returned by the device.
 */
public enum CliqAsicAcknowledgementCode {

    // Normal 00...03
    /**
     * Task is not assigned to a key.
     */
    NOT_ASSIGNED(0x00,
            "This task is not assigned to a key (no task at this location in list)"),
    DOWNLOADED(0x01,
            "This task is loaded in a key (not executed)"),
    ACTIVE(0x02,
            "This task was executed, results are in AT"),
    UPLOADED(0x03,
            "This task was uploaded to host successfully (OK to delete from key)"),

    // ACK 10...15
    IN_PROGRESS(0x10,
            "Command accepted, in progress (did not complete)"),
    EXECUTED(0x11,
            "Command successfully executed"),
    NO_CHANGE(0x12,
            "Command did not change data in device (was already executed)"),
    STARTED(0x13,
            "Used for open event of OPEN command"),
    COMPLETED(0x14,
            "Used for close event of OPEN command"),
    IN_SEQUENCE(0x15,
            "Used for sequence lock functionality, when key is in sequence, but not last one"),

    // CMD ERROR 20...2E
    CMD_ERR(0x20,
            "Unknown command code (CMD)"),
    AUTH_ERR(0x21,
            "Authentication failed (incorrect DES or SID)"),
    MAC_ERR(0x22,
            "Task MAC check failed"),
    KEY_NOT_AUTH(0x23,
            "Key not authorized (failed LOAK, LOUK, LOAL check)"),
    NOT_IN_SCHED(0x24,
            "Attempted to use key outside the valid schedule"),
    BAD_F_CODE(0x25,
            "Unknown device code (F)"),
    WRONG_MODE(0x26,
            "Command not valid for the current device mode"),
    NO_QUARTZ(0x27,
            "Quartz not present or not working"),
    TIME_NOT_SET(0x28,
            "The device time is invalid"),
    NAT_FULL(0x29,
            "The audit trail is full (keys with linear NAT)"),
    PIN_DISABLED(0x2A, "The wrong PIN was received too many times"),
    SEQUENCE_ERR(0x2B, "Trial to use key in wrong cylinder of a route or a key in wrong sequence within a cylinder (warning)"),
    KEY_DISABLED(0x2C, "Trial to use key in wrong cylinder of a route and/or key disabled due such use or interrupted remote programming session"),
    MISMATCH(0x2D, "Settings of key and cylinder mismatch"),
    KEY_NOT_ACTIVATED(0x2E, "The key is inactive"),

    // DATA ERROR 30...38
    CANNOT_ADD(0x30,
            "Cannot perform for a key in the LOUK"),
    OUT_OF_MEM(0x31,
            "Out of memory (list or buffer is full)"),
    INVALID_INDEX(0x32,
            "Invalid list index (beyond end of list)"),
    MUST_RD(0x33,
            "Must read results before deleting"),
    DATA_ERR(0x34,
            "Bad data in command"),
    DELETED_ITEM(0x35,
            "Item was deleted"),
    NO_GSID(0x36,
            "Group not in level 2 CK's data storage"),
    CRC_ERR(0x37,
            "Wrong CRC16"),
    WRONG_PHASE(0x38,
            "(in level 2 CK)"),

    // SYS ERROR 40...41
    WRITE_ERR(0x40,
            "Error occurred while writing data"),
    MEM_CKS(0x41,
            "Memory corrupted or checksum is incorrect"),


    // BLE ERROR 50...51
    NO_BLE_CONNECTION(0x50,
            "No connection between key and app"),
    BLE_UPDATE_FAILED(0x51,
            "Update failed, probably due to timeout"),


    // NOTE these are error messages when SW communicates with key
    NOT_PRESENT(0x80,
            "No CLIQ element present at this ADR"),
    RCV_NAR(0x81,
            "No answer received from slave"),
    RCV_TMO(0x82,
            "Time-out while receiving response"),
    RCV_KEY(0x83,
            "Unexpected character while waiting for key (response key 84H)"),
    RCV_ADR(0x84,
            "Incorrect address in response"),
    RCV_MRK(0x85,
            "Incorrect mark in response"),
    RCV_LEN(0x86,
            "Message length error in response"),
    RCV_CKS(0x87,
            "Checksum error in response"),
    SND_TMO(0x88,
            "Time-out while sending command"),
    SND_KEY(0x89,
            "Unexpected character while waiting for key (command key 82H)"),
    SND_LEN(0x8a,
            "Message length error in command"),
    SND_CKS(0x8b,
            "Checksum error in command"),
    BUSY(0x8c, "Another command is in progress (from PD only)"),
    NO_SYS_KEY(0x8d, "The system key is missing (from PD only)"),

    // NOTE these are error messages when PD communicates with key
    SND_TMO_2(0x98,
            "Time-out while SW sending command to PD"),
    SND_KEY_2(0x99,
            "Unexpected character while PD waiting for key (command key 82H)"),
    SND_LEN_2(0x9a,
            "Message length error in command sent to PD"),
    SND_CKS_2(0x9b,
            "Checksum error in command sent to PD"),

    /**
     * UNKNOWN uses -1, a value outside the byte range, and the constructor skips categorisation
     * for it.
     */
    UNKNOWN(-1, "Unspecified ack code");

    /**
     * Does a linear scan, and an unmatched byte yields UNKNOWN instead of throwing. Codes from
     * 0x80 up are stored as 128 and above, so they match only when byteToInt yields the unsigned
     * value.
     */
    static CliqAsicAcknowledgementCode fromByte(byte b) {
        int check = ByteUtil.byteToInt(b);
        for (CliqAsicAcknowledgementCode code : CliqAsicAcknowledgementCode.values()) {
            if (code.value == check) {
                return code;
            }
        }
        return UNKNOWN;
    }

    /**
     * The category of the acknowledgement. Each category maps to a range of acknowledgement codes.
     */
    enum AckCategory {
        TASK_STATUS, ACK, NAK, BLE, COMMUNICATION_ERROR, UNKNOWN;

        /**
         * Get the high hex digit of a byte.
         *
         * @param b
         *            Any byte.
         * @return Hex digit in range A-F or 0-9.
         */
        private static char toHexDigit(byte b) {
            // %X formats a negative byte as unsigned, so (byte) 0x9B gives "9B" and digit '9'.
            // Likewise 0x2A gives "2A" and digit '2'.
            return String.format("%02X", b).charAt(0);
        }

        /**
         * @param code
         *            ASIC acknowledgement code.
         * @return The category the code is in.
         */
        public static AckCategory categoryOf(byte code) {
            // High digits 6, 7 and A to F have no category and throw. Because the constructor
            // categorises every constant, adding one with such a value fails class initialisation.
            switch (toHexDigit(code)) {
                case '0':
                    return TASK_STATUS;
                case '1':
                    return ACK;
                // The whole 0x20..0x4F range is NAK, covering command, data and system errors
                // alike.
                case '2': // fall through
                case '3': // fall through
                case '4':
                    return NAK;
                case '5':
                    return BLE;
                // Both the 0x8X and 0x9X sets are communication errors, whether the failing link
                // was app to key or PD to key.
                case '8': // fall through
                case '9':
                    return COMMUNICATION_ERROR;
                default:
                    throw new IllegalArgumentException(
                            String.format("No category found for code 0x%02X.", code));
            }
        }
    }

    private final AckCategory category;
    private final int value;

    CliqAsicAcknowledgementCode(int value, String description) {
        this.value = value;
        // The category is fixed once per constant. -1 is excluded because (byte) -1 is 0xFF, whose
        // digit 'F' would throw.
        this.category = (value == -1) ? AckCategory.UNKNOWN : AckCategory.categoryOf((byte) value);
    }

    /**
     * @return {@code true} iff acknowledgement is in {@link AckCategory#ACK} category.
     */
    public boolean isAck() {
        // Only codes 0x10..0x1F count, such as EXECUTED or NO_CHANGE; task status codes 0x00..0x03
        // do not.
        return category == AckCategory.ACK;
    }

    /**
     * Get a string suitable for printing as a short form of the ACK code; simply a hex string
     * representation of the code, or "?" if it's UNKNOWN.
     *
     * @return The acknowledgement string.
     */
    public String toShortString() {
        String str;
        // UNKNOWN has no byte form, so it prints as "?".
        if (this == UNKNOWN) {
            str = "?";
        } else {
            str = ByteUtil.bytesToHexString((byte) value);
        }
        return str;
    }
}
