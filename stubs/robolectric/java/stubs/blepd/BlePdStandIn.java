/*
 * Stand-in for a CLIQ BLE programming device (BLE PD) under Robolectric (no such device here),
 * written from what the app's SDK sends and expects: it advertises with the CLIQ manufacturer data
 * and the PD marker 'M', serves the device information service (its BLE firmware) and the PD
 * service (BleUuid.MOBILE_PD_BLE_SERVICE: command, response, notify), keeps the LED and buzzer
 * modes that the PD indication commands set, and passes the ASIC commands (marking, presence,
 * version, diagnosis) to the key inserted in it, answering NOT_PRESENT while none is. Its state is
 * set when it is created; a key can be inserted and taken out.
 */
package stubs.blepd;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.assaabloy.cliq.sdk.ble.gatt.AttributeHandles;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandCode;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Version;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.GattPeer;
import stubs.InsertedKey;

import static stubs.AsicReplies.ascii;
import static stubs.AsicReplies.reply;

public class BlePdStandIn extends GattPeer {

    private static final int CLIQ_MANUFACTURER_ID = 302;
    private static final byte PD_MARKER = 'M';
    /** Indication type of the PD indication command for the yellow connection LED. */
    public static final int CONNECTION_LED = 0x03;

    private final BluetoothGattCharacteristic response;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final List<String> received = new ArrayList<>();
    private final Map<Integer, Integer> indications = new HashMap<>();
    private InsertedKey key;

    /** @param key the key inserted in the PD, null when none is */
    public BlePdStandIn(Context context, String address, String bleFirmwareVersion, InsertedKey key) {
        super(context, address);
        this.key = key;
        BluetoothGattService info = newService(AttributeHandles.DEVICE_INFORMATION_SERVICE.getUuid());
        setText(addCharacteristic(info, AttributeHandles.FIRMWARE_REV_CHARACTERISTIC.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ), bleFirmwareVersion);
        BluetoothGattService pd = newService(AttributeHandles.BLE_PD_SERVICE.getUuid());
        addCharacteristic(pd, AttributeHandles.BLE_PD_COMMAND_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        response = addCharacteristic(pd, AttributeHandles.BLE_PD_RESPONSE_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ);
        notifyCharacteristic = addCharacteristic(pd, AttributeHandles.BLE_PD_NOTIFY_CHARACTERISTIC.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        setServices(info, pd);
    }

    public synchronized void insertKey(InsertedKey key) {
        this.key = key;
    }

    /** What the PD has been sent, one entry a message: the ASIC command name, or "INDICATION type mode". */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    /** The mode (0 off, 1 on, 2 slow, 3 fast blinking; buzzer: its pattern) last set for the indication, or -1. */
    public synchronized int getIndication(int type) {
        return indications.getOrDefault(type, -1);
    }

    /** KEY-0009 of MKS 12:STANDINMKS, key id 12:9, firmware 10.2.7, battery level 13 (95%). */
    public static InsertedKey standardKey() {
        return new InsertedKey("KEY-0009", "STANDINMKS", 12, 12, 9, new Version(10, 2, 7), 13);
    }

    @Override
    protected byte[] advertisingData() {
        return concat(adStructure(0x01, new byte[]{0x06}),
                adStructure(0xFF, new byte[]{(byte) CLIQ_MANUFACTURER_ID, (byte) (CLIQ_MANUFACTURER_ID >> 8), PD_MARKER}),
                adStructure(0x09, "CLIQ PD".getBytes(StandardCharsets.US_ASCII)));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!characteristic.getUuid().equals(AttributeHandles.BLE_PD_COMMAND_CHARACTERISTIC.getUuid())) {
            return;
        }
        byte[] reply;
        synchronized (this) {
            CliqAsicCommand asic = CliqAsicCommand.fromBytes(new ImmutableByteArray(value));
            if (asic != null) {
                received.add(asic.getCommandCode().name());
                reply = asicReply(value, asic);
            } else if (value.length >= 3 && value[0] == 0x02 && value[2] != CliqBleCommandCode.EMPTY.toByte()) {
                reply = bleReply(value);
            } else {
                return; // keep-alive, no reply
            }
        }
        response.setValue(reply);
        notify(notifyCharacteristic, new byte[]{0}); // PD_SYNC_RESPONSE_AVAILABLE
    }

    /** A BLE command: the PD indications set an LED or the buzzer; others are not known to a PD. */
    private byte[] bleReply(byte[] command) {
        byte code = command[2];
        boolean indication = code == CliqBleCommandCode.PD_INDICATION.toByte() && command.length == 5;
        if (indication) {
            received.add("INDICATION " + command[3] + " " + command[4]);
            indications.put((int) command[3], (int) command[4]);
        } else {
            received.add("BLE " + code);
        }
        CliqAsicAcknowledgementCode ack = indication ? CliqAsicAcknowledgementCode.EXECUTED : CliqAsicAcknowledgementCode.CMD_ERR;
        return new byte[]{0x04, 4, code, (byte) Integer.parseInt(ack.toShortString(), 16)};
    }

    /** An ASIC command goes on to the inserted key, which answers it from its state. */
    private byte[] asicReply(byte[] frame, CliqAsicCommand command) {
        if (key == null) {
            return reply(frame, CliqAsicAcknowledgementCode.NOT_PRESENT, new byte[0]);
        }
        switch (command.getCommandCode()) {
            case RD_MARKING:
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, ascii(key.marking, 10));
            case REQ_PRES:
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, key.presence());
            case REQ_VER:
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, key.version());
            case REQ_DIAG:
                byte[] diagnosis = new byte[16];
                diagnosis[14] = (byte) key.batteryLevel;
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, diagnosis);
            default:
                return reply(frame, CliqAsicAcknowledgementCode.CMD_ERR, new byte[0]);
        }
    }
}
