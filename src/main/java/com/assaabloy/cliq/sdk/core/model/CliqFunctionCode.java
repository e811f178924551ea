/*
 * Maps one-byte function codes to enum constants and back. The 28 codes are distinct, so
 * fromByte(x.toByte()) returns x for every constant, and an unlisted byte is rejected.
 */
package com.assaabloy.cliq.sdk.core.model;

public enum CliqFunctionCode
{
    /* 0x00 */ RESERVED_1((byte) 0),
    /* 0x20 */ SK((byte) 0x20),
    /* 0x21 */ AAK((byte) 0x21),
    /* 0x22 */ DK((byte) 0x22),
    /* 0x23 */ LEVEL_3_CK((byte) 0x23),
    /* 0x24 */ LEVEL_2_CK((byte) 0x24),
    /* 0x25 */ LEVEL_1_CK((byte) 0x25),
    /* 0x26 */ WALL_PD((byte) 0x26),
    /* 0x27 */ MOBILE_PD((byte) 0x27),
    /* 0x31 */ AAK_2((byte) 0x31),
    /* 0x36 */ WALL_PD_2((byte) 0x36),
    /* 0x37 */ MOBILE_PD_2((byte) 0x37),
    /* 0x40 */ K((byte) 0x40),
    /* 0x41 */ NK((byte) 0x41),
    /* 0x42 */ IK((byte) 0x42),
    /* 0x43 */ TK((byte) 0x43),
    /* 0x61 */ CONSTRUCTION_LOCK((byte) 0x61),
    /* 0x62 */ INDUSTRIAL_LOCK((byte) 0x62),
    /* 0x63 */ CONSTRUCTION_LOCK_W_SAUNA((byte) 0x63),
    /* 0x64 */ INDUSTRIAL_LOCK_W_SAUNA((byte) 0x64),
    /* 0x81 */ AA_SOFTWARE((byte) 0x81),
    /* 0X82 */ D_SOFTWARE((byte) 0x82),
    /* 0x83 */ C_SOFTWARE((byte) 0x83),
    /* 0x84 */ F_CONNECT_SOFTWARE((byte) 0x84),
    /* 0xA1 */ PD((byte) 0xA1),
    /* 0xA2 */ LC_PD((byte) 0xA2),
    /* 0x1E */ RESERVED_2((byte) 0x1E),
    /* 0x1F */ RESERVED_3((byte) 0x1F);

    /**
     * Codes of 0x80 and above are stored as negative bytes, e.g. 0x81 becomes -127. Lookups
     * compare byte to byte, so no masking is needed.
     */
    private final byte code;

    CliqFunctionCode(byte code)
    {
        this.code = code;
    }

    /**
     * Linear search over values(). A byte with no match, e.g. 0x30, throws
     * IllegalArgumentException instead of returning null.
     */
    public static CliqFunctionCode fromByte(byte id)
    {
        for (final CliqFunctionCode enumValue : CliqFunctionCode.values())
        {
            if (enumValue.code == id)
            {
                return enumValue;
            }
        }
        // For a Byte argument, %02X prints the unsigned value, so a byte of -112 shows as 0x90.
        throw new IllegalArgumentException(String.format("No enum value found with code 0x%02X.", id));
    }

    public byte toByte()
    {
        return this.code;
    }
}
