/* The device side's ASIC reply framing, shared by the device stand-ins (BLE key, BLE PD, USB PD). */
package stubs;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.stg.android.util.Version;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class AsicReplies {

    private AsicReplies() {
    }

    /** A response frame to the command: type, the command's addresses, ack code, data, checksum. */
    public static byte[] reply(byte[] command, CliqAsicAcknowledgementCode ack, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0x84;
        frame[1] = command[1];
        frame[2] = command[2];
        frame[3] = (byte) Integer.parseInt(ack.toShortString(), 16);
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    /** Minor at byte 4, major at 5, build little-endian at 6-7, as a PD or key reports its version. */
    public static byte[] version(Version version) {
        byte[] data = new byte[8];
        data[4] = (byte) version.getMinor();
        data[5] = (byte) version.getMajor();
        putShort(data, 6, version.getPatch() == null ? 0 : version.getPatch());
        return data;
    }

    public static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    public static byte[] ascii(String text, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) ' ');
        byte[] raw = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(raw, 0, bytes, 0, Math.min(raw.length, length));
        return bytes;
    }
}
