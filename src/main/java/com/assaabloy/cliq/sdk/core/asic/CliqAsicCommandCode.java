/*
 * Gives a name and a description string to each one-byte command code of the chip protocol, and
 * converts between these constants and wire bytes. toByte narrows a constant's int code to the
 * byte sent in a frame. fromByte maps a received byte back by scanning every constant, and falls
 * back to UNKNOWN when no code matches. The command factory in this package picks its constants
 * from here, so a new command needs a constant whose code no other constant uses.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ByteUtil;

public enum CliqAsicCommandCode {

    /**
     * Codes are stored as ints in 0..255 so that they can be compared with the unsigned value of a
     * received byte; UNKNOWN's -1 is the one exception.
     */
    NO_CMD(0, "Null command for communication check"),
    REQ_PRES(1, "Request for presence (physical master to slave): exchange PID, device mode and time/time offset"),
    WHO_IS_HERE(2, "Ask PD what ports have elements connected"),
    REQ_VER(4, "Request version information"),
    REQ_DIAG(5, "Request diagnostic information"),
    RD_PD_OPT(6, "Read Programming Device options"),
    WR_PD_OPT(7, "Write Programming Device options"),
    REQ_RN(8, "Request random number for authentication(step 1)"),
    REQ_RN_2(9, "Exchange random #s (step 1a, PD and powered slave use only)"),
    /**
     * createAuth sends this code with a payload of the first authentication code followed by the
     * session's 8-byte nonce.
     */
    AUTH(10, "Authenticate master device (step 2), use RN2 = 0 for single authentication"),
    AUTH_2(11, "Authenticate slave device (step 2a, PD and powered slave use only)"),
    SET_LINE_MODE(12, "Write Line communication mode"),
    RD_HW_DATA(13, "Read hardware data"),
    RD_FW_DATA(14, "Read firmware data"),
    CHECK_VER_IMG(15, "Check Version and Image type"),
    PROG_SK(18, "Program a system key with host system codes (Kswid, Ksys, Kdes-c, PUK)"),
    DLD_RQP(20, "Firmware downloader: Request presence"),
    DLD_RQV(21, "Firmware downloader: Request version"),
    DLD_PG(22, "Firmware downloader: Write flash page (PD: Download Programming Device external memory)"),
    DLD_VFY(23, "Firmware downloader: Verify checksum and switch to new firmware (PD: Verify Programming Device external memory)"),
    PROG_AA_MODE(24, "Activate AA protected mode"),
    WR_AA_OPT(25, "Write factory options"),
    WR_SER_NR(26, "Write serial number"),
    PROG_F_CODE(27, "Program element function code"),
    WR_HW_DATA(29, "Write hardware data"),
    WR_FW_DATA(30, "Write firmware data"),
    DLD_OFFS(31, "Sets an offset for dldPg in downloader"),
    PROG_DC_MODE(32, "Activate distrib/cust protected mode, program the distrib/cust codes (e(DES), MKS, new P-mode)"),
    PROG_ID(33, "Program the device identity (GR-UID, eKdes(SID))"),
    PROG_LOAK(34, "Direct load of a key in the LOAK"),
    PROG_LOUK(35, "Direct load of a key in the LOAK"),
    PROG_KRM(38, "Program Krm to the user key"),
    SET_LO_GR(39, "Program the elements logical group"),
    RD_LO_GR(40, "Reads the elements logical group"),
    PROG_KFW(41, "Sets the FW Key in the flash memory"),
    PROG_KAES(42, "Preloads the KAES on the element"),
    RD_MARKING(43, "Read the marking of the element"),
    PROG_F_MODE(48, "Activate functional mode (write Kdes)"),
    RD_TIME(50, "Read date/time, offset from base time"),
    WR_TIME(51, "Write date/time, offset from base time"),
    RD_DST(52, "Read the daylight savings time setting (start, stop)"),
    WR_DST(53, "Write the daylight savings time setting (start, stop)"),
    RD_N_AUDIT(55, "Read normal audit trail (specify block = 0 for audit data, block = n for optional task data), use 0 in LOT"),
    RD_F_AUDIT(56, "Read foreign audit trail, use 0 in LOT"),
    RD_OPT(57, "Read all options (customer and factory)"),
    WR_OPT(58, "Write customer options"),
    RD_LIST_SIZE(59, "Read the maximum list size and current number of list entries"),
    WR_LIST_SIZE(60, "Write the maximum list size information (all lists must be empty except Master C-key info)"),
    ALLOW_AUDIT(61, "Allow Audit Trail"),
    RD_SYS_LOG(62, "Read system log"),
    CLR_SYS_LOG(63, "Clear system log"),
    RD_EXP_TIME(64, "Read activation and expiration date/time from a key"),
    WR_EXP_TIME(65, "Write activation and expiration date/time to a key (use 0 to disable one or both limits)"),
    SET_SCHED(66, "Set operational schedule in a key (set all bytes to 0 to turn off schedule checking)"),
    RD_TASK(67, "Read task status (specify block = 0 for status, block = n for optional task data)"),
    DEL_TASK(69, "Delete a task (command only valid when audit trail is empty, delete all when mark = 0)"),
    EXEC_TASK(71, "Execute a task (specify task mark, 0 = search for next task that matches device ID)"),
    WR_TASK_RES(72, "Write the task result and optional task data to the key LOT (if mark = 0 write result to the last task returned by ExecTask)"),
    NEW_TASK(73, "Find an empty space for a new task"),
    WR_TASK_2(74, "Write a target and task to the LOT at the location indicated"),
    RD_SCHED(75, "Read operational schedule"),
    PROG_K_CONNECT(76, "Program kConnect"),
    REQ_K_CONNECT(77, "Request kConnect"),
    RD_KEY_STATUS(78, "Read key status"),
    SET_ACTIVATION(79, "Set activation"),
    RD_USER_ID(80, "Read the user assignment (0 = no assignment)"),
    WR_USER_ID(81, "Write the user assignment"),
    ADD_L(82, "Add a lock to the LOAL "),
    DEL_L(83, "Delete a lock from the LOAL (0 = all)"),
    RD_LOAL(84, "Read LOAL"),
    AUTH_PIN(96, "Authenticate the software using the user PIN"),
    AUTH_PUK(97, "Authenticate the software using the PUK code"),
    SET_PIN(98, "Set the user PIN for the system key"),
    RD_KSYS(99, "Read Ksys (using Ka1, R1 from auth)"),
    SET_CONNECT_PIN(100, "Set PIN code connected to CLIQ Connect"),
    SET_SYSLOG(112, "Set system log level"),
    SET_FW_TO_SK(113, "Sets FW to SK flag and offset address"),
    /**
     * This is the first code with the top bit set. It is stored as 128 but sent as byte 0x80,
     * which Java reads as -128, so lookups of this code and every higher one depend on fromByte
     * widening the byte unsigned.
     */
    OPEN(128, "Open, close or shut down the lock"),
    ADD_AK(130, "Add a key or group to the LOAK "),
    DEL_AK(131, "Delete a key or group from the LOAK (0 = all)"),
    RD_LOAK(132, "Read LOAK (ID and option only), use 0 in LOT"),
    ADD_UK(133, "Add a key or group to the unauthorized list (LOUK)"),
    DEL_UK(134, "Delete a key or group from the LOUK (0 = all)"),
    RD_LOUK(135, "Read LOUK, use 0 in LOT"),
    AUTH_OPEN(136, "Authenticate and open lock"),
    WR_L_1_KG(144, "Write the L1 key group to a system key"),
    LIMIT_READ_NORMAL_AUDITTRAIL(160, "Limit read normal audit trail"),
    WR_OFFLINE_DATA_BLOCK(161, "Write offline data block"),
    CLOSE_SESSION(162, "Close session"),
    OPEN_SESSION(163, "Open session"),
    CLOSE_OFFLINE_SESSION(164, "Close offline session"),
    OPEN_OFFLINE_SESSION(165, "Open offline session"),
    LOCK_TASK_LIST(166, "Lock the task list"),
    UNLOCK_TASK_LIST(167, "Unlock the task list"),
    VERIFY_ACCESS(168, "Verify access"),
    WIPE_ID(192, "Public (mode 0-1) Secured (mode 2-4"),
    DES_1(193, "Perform single-DES calculation (with 56-bit key)"),
    DES_3(194, "Perform triple-DES calculation (with 112-bit key)"),
    READ(195, "Read element memory"),
    WRITE(196, "Write element memory"),
    D_WIPE_ID(197, ""),
    PROD_TEST(199, "Production testing"),

    /**
     * Declared out of numeric order. values() and ordinal() follow declaration order, but every
     * code here is distinct, so fromByte finds the same constant wherever it sits.
     */
    WRITE_TASK(68, ""),
    /**
     * Binary literal for 176 (0xB0). The factory sends it with a one-byte payload of 1 to open a
     * BLE session and 0 to close one.
     */
    BLE_SESSION(0b10110000, ""),
    REQ_PD_LED_SPEED(242, ""),
    /**
     * A widened byte can never equal -1, so this constant is reached only as fromByte's fallback,
     * and toByte refuses it.
     */
    UNKNOWN(-1, ""),
    ;

    /**
     * Package-visible, so code in this package can read the numeric code directly.
     */
    final int value;

    CliqAsicCommandCode(int value, String description) {
        this.value = value;
    }

    /**
     * Produces the wire byte by narrowing, which keeps the low eight bits: REQ_PD_LED_SPEED's 242
     * becomes (byte) -14, sent as 0xF2.
     */
    byte toByte() {
        // Narrowing -1 would give 0xFF, a byte that looks like a real code, so UNKNOWN is rejected
        // instead.
        if (this == UNKNOWN) {
            throw new UnsupportedOperationException("Cannot convert unknown command to byte.");
        }
        return (byte) value;
    }

    /**
     * Never returns null; callers must check for UNKNOWN to detect a code this enum does not list.
     */
    static CliqAsicCommandCode fromByte(byte b) {
        // Codes above 127 match only if the byte is widened without sign extension: 0xB0 must
        // become 176, not -80, to find BLE_SESSION.
        int unsigned = ByteUtil.byteToInt(b);
        // values() builds a fresh array on each call, so every lookup is a linear scan over all
        // constants.
        for (CliqAsicCommandCode value : values()) {
            if (value.value == unsigned) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
