/* A key as it sits in a BLE or USB PD stand-in: its identity, marking, firmware and battery (level 0-16). */
package stubs;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.stg.android.util.Version;

import static stubs.AsicReplies.ascii;
import static stubs.AsicReplies.putShort;

public final class InsertedKey {

    private static final long DAY_MS = 86_400_000L;
    /** 2000-01-01T00:00Z, the day count's origin. */
    private static final long EPOCH_MS = 946_684_800_000L;

    public final String marking;
    final String mksName;
    final int aaCode;
    final int gr;
    final int uid;
    final Version firmwareVersion;
    public final int batteryLevel;

    public InsertedKey(String marking, String mksName, int aaCode, int gr, int uid, Version firmwareVersion, int batteryLevel) {
        this.marking = marking;
        this.mksName = mksName;
        this.aaCode = aaCode;
        this.gr = gr;
        this.uid = uid;
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
    }

    /** Presence: AA code, MKS name, function code, group and user id (no session random). */
    public byte[] presence() {
        byte[] data = new byte[26];
        data[0] = (byte) aaCode;
        System.arraycopy(ascii(mksName, 15), 0, data, 1, 15);
        data[16] = CliqFunctionCode.K.toByte();
        putShort(data, 17, gr);
        putShort(data, 19, uid);
        return data;
    }

    /** Minor at byte 4, major at 5, build little-endian at 6-7. */
    public byte[] version() {
        return AsicReplies.version(firmwareVersion);
    }

    /** The read-status reply: the key's clock now, no validity limit, no PIN, identity, firmware, battery. */
    public byte[] status() {
        byte[] data = new byte[47];
        long since = System.currentTimeMillis() - EPOCH_MS;
        putShort(data, 0, (int) (since / DAY_MS) + 1);
        putShort(data, 2, (int) (since % DAY_MS / 60_000));
        data[4] = (byte) (since % 60_000 / 1000);
        data[20] = (byte) aaCode;
        System.arraycopy(ascii(mksName, 15), 0, data, 21, 15);
        data[36] = CliqFunctionCode.K.toByte();
        putShort(data, 37, gr);
        putShort(data, 39, uid);
        data[41] = (byte) firmwareVersion.getMinor();
        data[42] = (byte) firmwareVersion.getMajor();
        putShort(data, 43, firmwareVersion.getPatch() == null ? 0 : firmwareVersion.getPatch());
        data[46] = (byte) batteryLevel;
        return data;
    }
}
