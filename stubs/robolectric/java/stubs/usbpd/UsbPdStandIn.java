/*
 * Stand-in for a CLIQ USB programming device (PD) under Robolectric (no such device here), written
 * from what the app's SDK sends and expects: a UsbDevice with the vendor and product ids that
 * UsbCliqPdConnectionRegistry accepts and the second interface's bulk IN and OUT endpoints that
 * WrappedUsbDevice opens, attached and detached through ShadowUsbManager with the system's
 * broadcasts. Its serial number reads only with USB permission; the app's permission request is
 * answered as the user chose (UsbPermissionDialog), and the ASIC commands written to the OUT
 * endpoint are answered on the IN endpoint (UsbCable) from its state: the PD's firmware version,
 * and the inserted key's marking and status, or NOT_PRESENT while no key is in it.
 * Entry point for a launcher: UsbPdStandIn.attach(context) plugs in a PD with a key inserted and
 * the user allowing access; the two shadows are named in robolectric.properties.
 */
package stubs.usbpd;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicPortAddress;
import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Version;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbPdStandIn {

    private static final int VENDOR_ID = 1155;
    private static final int PRODUCT_ID = 22336;
    private static final long DAY_MS = 86_400_000L;
    /** 2000-01-01T00:00Z, the day count's origin. */
    private static final long EPOCH_MS = 946_684_800_000L;
    private static final Map<String, UsbPdStandIn> PLUGGED = new HashMap<>();
    private static int deviceCount;

    private final Context context;
    private final String serialNumber;
    private final Version firmwareVersion;
    private final UsbDevice device;
    private final List<String> received = new ArrayList<>();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private final boolean userAllows;
    private Key key;
    private boolean attached;
    private int permissionRequests;

    public UsbPdStandIn(Context context, String serialNumber, Version firmwareVersion, Key key, boolean userAllows) {
        this.context = context.getApplicationContext();
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.key = key;
        this.userAllows = userAllows;
        device = buildDevice("/dev/bus/usb/001/" + String.format("%03d", ++deviceCount));
    }

    /** Plugs in a PD (serial PD-0001, firmware 3.4.2) holding the default key; the user allows access. */
    public static UsbPdStandIn attach(Context context) {
        UsbPdStandIn pd = new UsbPdStandIn(context, "PD-0001", new Version(3, 4, 2), Key.standard(), true);
        pd.attach();
        return pd;
    }

    /** The stand-in plugged in as this device, or null. */
    static synchronized UsbPdStandIn at(UsbDevice device) {
        return device == null ? null : PLUGGED.get(device.getDeviceName());
    }

    /** Forgets the PDs of the previous test: each test starts a new host. */
    public static synchronized void reset() {
        PLUGGED.clear();
    }

    public void attach() {
        synchronized (UsbPdStandIn.class) {
            PLUGGED.put(device.getDeviceName(), this);
        }
        synchronized (this) {
            attached = true;
        }
        usbManager().addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        synchronized (this) {
            attached = false;
            replies.reset();
        }
        usbManager().removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public synchronized void insertKey(Key key) {
        this.key = key;
    }

    public synchronized void removeKey() {
        key = null;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public synchronized int getPermissionRequests() {
        return permissionRequests;
    }

    /** Command codes received, in order, e.g. "RD_KEY_STATUS". */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** The system's permission dialog for this device: the user answers, then the app's intent is sent. */
    void askUser(android.app.PendingIntent answerTo) {
        synchronized (this) {
            permissionRequests++;
        }
        new Handler(Looper.getMainLooper()).post(() -> answer(answerTo, userAllows));
    }

    private void answer(android.app.PendingIntent answerTo, boolean allow) {
        if (allow) {
            usbManager().addOrUpdateUsbDevice(device, true);
        }
        try {
            answerTo.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes the host writes to the OUT endpoint: one ASIC command frame, answered at once. */
    synchronized int write(byte[] buffer, int length) {
        if (!attached) {
            return -1;
        }
        byte[] frame = Arrays.copyOf(buffer, length);
        CliqAsicCommand command = CliqAsicCommand.fromBytes(new ImmutableByteArray(frame));
        if (command != null) {
            received.add(command.getCommandCode().name());
            byte[] reply = answer(frame, command);
            replies.write(reply, 0, reply.length);
        }
        return length;
    }

    /** The host reads the IN endpoint: pending reply bytes, or -1 (timeout) when there are none. */
    synchronized int read(byte[] buffer, int length) {
        byte[] pending = replies.toByteArray();
        if (!attached || pending.length == 0) {
            return -1;
        }
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, 0, count);
        replies.reset();
        replies.write(pending, count, pending.length - count);
        return count;
    }

    private byte[] answer(byte[] frame, CliqAsicCommand command) {
        CliqAsicAcknowledgementCode absent = CliqAsicAcknowledgementCode.NOT_PRESENT;
        switch (command.getCommandCode()) {
            case REQ_VER:
                if (command.getSlavePortAddress() == CliqAsicPortAddress.PD) {
                    return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, version(firmwareVersion));
                }
                break;
            case RD_MARKING:
                return key == null ? reply(frame, absent, new byte[0])
                        : reply(frame, CliqAsicAcknowledgementCode.EXECUTED, ascii(key.marking, 10));
            case RD_KEY_STATUS:
                return key == null ? reply(frame, absent, new byte[0])
                        : reply(frame, CliqAsicAcknowledgementCode.EXECUTED, key.status());
            default:
                break;
        }
        return reply(frame, CliqAsicAcknowledgementCode.CMD_ERR, new byte[0]);
    }

    private UsbDevice buildDevice(String name) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 0, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PD", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{control, data});
        return new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Stand-in", "CLIQ USB PD", "1.0",
                new UsbConfiguration[]{configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // As Android: the serial number is read only with the user's permission.
                        if (!usbManager().hasPermissionForPackage(device, packageName)) {
                            throw new SecurityException("User has not given permission to device " + device);
                        }
                        return serialNumber;
                    }
                });
    }

    private ShadowUsbManager usbManager() {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    /** Minor at byte 4, major at 5, build little-endian at 6-7, as the PD reports its version. */
    private static byte[] version(Version version) {
        byte[] data = new byte[8];
        data[4] = (byte) version.getMinor();
        data[5] = (byte) version.getMajor();
        putShort(data, 6, version.getPatch() == null ? 0 : version.getPatch());
        return data;
    }

    /** A response frame to the command: type, the command's addresses, ack code, data, checksum. */
    private static byte[] reply(byte[] command, CliqAsicAcknowledgementCode ack, byte[] data) {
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

    private static byte[] ascii(String text, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) ' ');
        byte[] raw = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(raw, 0, bytes, 0, Math.min(raw.length, length));
        return bytes;
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    /** A key as it sits in the PD: its identity, marking, firmware and battery (level 0-16). */
    public static final class Key {
        final String marking;
        final String mksName;
        final int aaCode;
        final int gr;
        final int uid;
        final Version firmwareVersion;
        final int batteryLevel;

        public Key(String marking, String mksName, int aaCode, int gr, int uid, Version firmwareVersion, int batteryLevel) {
            this.marking = marking;
            this.mksName = mksName;
            this.aaCode = aaCode;
            this.gr = gr;
            this.uid = uid;
            this.firmwareVersion = firmwareVersion;
            this.batteryLevel = batteryLevel;
        }

        /** KEY-0007 of MKS 12:STANDINMKS, key id 12:7, firmware 10.2.7, battery level 12 (80%). */
        public static Key standard() {
            return new Key("KEY-0007", "STANDINMKS", 12, 12, 7, new Version(10, 2, 7), 12);
        }

        /** The read-status reply: the key's clock now, no validity limit, no PIN, identity, firmware, battery. */
        byte[] status() {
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
}
