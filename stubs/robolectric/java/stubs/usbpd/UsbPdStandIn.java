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
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Version;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.InsertedKey;

import static stubs.AsicReplies.ascii;
import static stubs.AsicReplies.reply;
import static stubs.AsicReplies.version;

public class UsbPdStandIn {

    private static final int VENDOR_ID = 1155;
    private static final int PRODUCT_ID = 22336;
    private static final Map<String, UsbPdStandIn> PLUGGED = new HashMap<>();
    private static int deviceCount;

    private final Context context;
    private final String serialNumber;
    private final Version firmwareVersion;
    private final UsbDevice device;
    private final List<String> received = new ArrayList<>();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private final boolean userAllows;
    private InsertedKey key;
    private boolean attached;
    private int permissionRequests;

    public UsbPdStandIn(Context context, String serialNumber, Version firmwareVersion, InsertedKey key, boolean userAllows) {
        this.context = context.getApplicationContext();
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.key = key;
        this.userAllows = userAllows;
        device = buildDevice("/dev/bus/usb/001/" + String.format("%03d", ++deviceCount));
    }

    /** Plugs in a PD (serial PD-0001, firmware 3.4.2) holding the default key; the user allows access. */
    public static UsbPdStandIn attach(Context context) {
        UsbPdStandIn pd = new UsbPdStandIn(context, "PD-0001", new Version(3, 4, 2), standardKey(), true);
        pd.attach();
        return pd;
    }

    /** KEY-0007 of MKS 12:STANDINMKS, key id 12:7, firmware 10.2.7, battery level 12 (80%). */
    public static InsertedKey standardKey() {
        return new InsertedKey("KEY-0007", "STANDINMKS", 12, 12, 7, new Version(10, 2, 7), 12);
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

    public synchronized void insertKey(InsertedKey key) {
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
}
