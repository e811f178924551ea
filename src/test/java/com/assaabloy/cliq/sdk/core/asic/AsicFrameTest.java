/*
 * Builds ASIC command and response frames with CliqAsicCommand, AsicFrame and
 * CliqAsicCommandFactory, then parses them back and checks the length, checksum and payload
 * layout. One shared key feeds the session, the MAC check and the local AES-CBC decrypt, so the
 * test can open the session frame itself. The sum helper checks the checksum rule: all frame bytes
 * add to zero modulo 256. The encrypted-frame test first gives the session an encryptor through
 * reflection, before any frame is built.
 */
package com.assaabloy.cliq.sdk.core.asic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesEncryptor;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

/**
 * ASIC frames and the session connect packet: built, then parsed back.
 */
public class AsicFrameTest {

    /**
     * A 16-byte AES-128 key used by the session, the MAC check and decrypt, so all three agree.
     */
    private static final CliqAesKey KEY = new CliqAesKey(new ImmutableByteArray(new byte[16]));

    /**
     * Fixed identity values make the connect packet's bytes predictable: number 42, a name padded
     * to 15 characters, function code K, then 3 and 7.
     */
    private static CliqAsicSession session(Date date) {
        CliqIdentity identity = new CliqIdentity(42, PaddedMksName.fromString("MKS01          "),
                CliqFunctionCode.K, 3, 7);
        return new CliqAsicSession(identity, date, KEY);
    }

    /**
     * Bytes are added as signed values, and the mask keeps the low byte, so the result is the sum
     * modulo 256; for example 0x82 (-126) plus 0x7E (126) gives 0.
     */
    private static int sum(ImmutableByteArray bytes) {
        int sum = 0;
        for (Byte b : bytes) {
            sum += b;
        }
        return sum & 0xFF;
    }

    @Test
    public void commandFrameParsesBack() {
        ImmutableByteArray data = new ImmutableByteArray((byte) 1, (byte) 2, (byte) 3);
        ImmutableByteArray raw = CliqAsicCommand.buildCommand((byte) 0x40, (byte) 0x85,
                CliqAsicCommandCode.REQ_VER, data);

        // Three data bytes plus six frame bytes around them.
        assertEquals(3 + 6, raw.length());
        assertEquals((byte) 0x82, raw.get(0));
        // The byte at index 4 carries the data length, here 3.
        assertEquals(3, raw.get(4));
        // The frame's checksum byte makes the whole frame sum to zero modulo 256.
        assertEquals(0, sum(raw));
        CliqAsicCommand command = CliqAsicCommand.fromBytes(raw);
        assertEquals(CliqAsicCommandCode.REQ_VER, command.getCommandCode());
        assertEquals(data, command.getDataAndMac());
        assertEquals(5, command.getMark());
        // A command frame fed to the response parser yields null rather than an exception, so the
        // two frame types can be told apart.
        assertNull(CliqAsicResponse.fromBytes(raw));
    }

    @Test
    public void responseFrameParsesBack() {
        ImmutableByteArray data = new ImmutableByteArray((byte) 0x10, (byte) 0x41, (byte) 0x42);
        // 0x41 and 0x42 are ASCII 'A' and 'B', which readAscii(1, 2) reads back as "AB" after the
        // leading 0x10.
        ImmutableByteArray raw = AsicFrame.buildWithChecksum(FrameType.RESPONSE, (byte) 0x80, (byte) 0x40,
                (byte) 0x02, data);

        CliqAsicResponse response = CliqAsicResponse.fromBytes(raw);
        assertEquals(CliqAsicAcknowledgementCode.ACTIVE, response.getAcknowledgementCode());
        assertEquals(0x10, response.unsignedByteAt(0));
        assertEquals("AB", response.readAscii(1, 2));
        // The same goes the other way: the command parser refuses a response frame.
        assertNull(CliqAsicCommand.fromBytes(raw));
    }

    @Test
    public void sessionConnectPacketCarriesIdentityAndTime() {
        // One day, 61 minutes and 1 second after the CLIQ epoch.
        Date date = new Date(CliqEpoch.getEpochMillis() + ((86400L + 61 * 60 + 1) * 1000));
        // The date is 90061 seconds (86400 + 3660 + 1) past the CLIQ epoch, so the time fields of
        // the packet have a known value.
        CliqAsicCommand command = new CliqAsicCommandFactory().createReqPres(session(date));

        // Round-tripping through toBytes and fromBytes reads the payload as a receiver would, not
        // from the builder's own object.
        byte[] packet = CliqAsicCommand.fromBytes(command.toBytes()).getDataAndMac().getRaw();
        // Thirty payload bytes: the identity number at 0, the 15-character name at 1 to 15, and
        // the function code at 16.
        assertEquals(30, packet.length);
        assertEquals(42, packet[0]);
        assertEquals("MKS01          ", new String(packet, 1, 15));
        assertEquals(CliqFunctionCode.F_CONNECT_SOFTWARE.toByte(), packet[16]);
        // The offset of one day, 61 minutes and 1 second is expected as these five bytes at
        // offsets 22 to 26.
        assertArrayEquals(new byte[]{1, 0, 61, 0, 1}, Arrays.copyOfRange(packet, 22, 27));
        assertEquals(1, packet[29]);
    }

    @Test
    public void sessionFrameIsEncryptedWithMac() throws Exception {
        CliqAsicSession session = session(new Date());
        // The session's private encryptor is set to one over KEY, so createAuthPin yields an
        // encrypted payload with a MAC that decrypt below can open with the same key.
        Field encryptor = CliqAsicSession.class.getDeclaredField("encryptor");
        encryptor.setAccessible(true);
        encryptor.set(session, new CliqAesEncryptor(KEY));
        // The PIN is given as digit values 1 to 6; pinData below shows that they travel as the
        // ASCII characters '1' to '6'.
        PinCode pin = PinCode.fromBytes(new byte[]{1, 2, 3, 4, 5, 6});

        CliqAsicCommand command = new CliqAsicCommandFactory().createAuthPin(session, pin);
        ImmutableByteArray raw = command.toBytes();
        assertEquals(CliqAsicCommandCode.AUTH_PIN, CliqAsicCommand.fromBytes(raw).getCommandCode());
        // The checksum rule holds for encrypted frames as well.
        assertEquals(0, sum(raw));

        // 7 dummy bytes, the padding count, the data (6 digits and 0x01), the 8-byte MAC, padding.
        byte[] plain = decrypt(command.getDataAndMac().getRaw());
        // Thirty-two bytes make two AES blocks.
        assertEquals(32, plain.length);
        // The padding count is 9: 32 bytes less the 7 dummy bytes and the count byte (8), the 7
        // data bytes and the 8-byte MAC.
        assertEquals(32 - 8 - 7 - 8, plain[7]);
        ImmutableByteArray pinData = new ImmutableByteArray((byte) '1', (byte) '2', (byte) '3',
                (byte) '4', (byte) '5', (byte) '6', (byte) 1);
        assertArrayEquals(pinData.getRaw(), Arrays.copyOfRange(plain, 8, 15));
        // The MAC covers the first four frame bytes, then the data length 7, then the PIN data.
        ImmutableByteArray header = raw.getRange(0, 4).add((byte) 7);
        ImmutableByteArray mac = new CliqAesEncryptor(KEY).calculateAsicMac(header.add(pinData));
        // The MAC sits right after the data, at bytes 15 to 22.
        assertArrayEquals(mac.getRaw(), Arrays.copyOfRange(plain, 15, 23));
    }

    private static byte[] decrypt(byte[] encrypted) throws Exception {
        // Plain CBC with no padding scheme, so the output length equals the input length, which is
        // a multiple of 16.
        BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(false, new KeyParameter(KEY.toBytes()));
        byte[] plain = new byte[encrypted.length];
        // processBytes may keep back part of the last block; doFinal writes that remainder from
        // offset n.
        int n = cipher.processBytes(encrypted, 0, encrypted.length, plain, 0);
        cipher.doFinal(plain, n);
        return plain;
    }
}
