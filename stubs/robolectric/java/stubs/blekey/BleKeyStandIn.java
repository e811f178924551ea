/*
 * Stand-in for a CLIQ BLE key under Robolectric (no such device here). Written from what the app's
 * SDK sends and expects: it advertises with the CLIQ manufacturer data, serves the device
 * information, key and OAD services, answers the ASIC commands (marking, status, session set-up
 * and authentication with its kConnect, PIN, activation) and the BLE commands (unpair), sends the
 * "key in cylinder" online-open request, and takes a firmware image over OAD. Its state is set
 * when it is created and changes only through what it is sent.
 */
package stubs.blekey;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.assaabloy.cliq.sdk.ble.gatt.AttributeHandles;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandCode;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesEncryptor;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.GattPeer;

import static stubs.AsicReplies.ascii;
import static stubs.AsicReplies.putShort;
import static stubs.AsicReplies.reply;

public class BleKeyStandIn extends GattPeer {

    private static final int CLIQ_MANUFACTURER_ID = 302;
    private static final byte CLIQ_MARKER = 75;
    private static final int MAX_PIN_TRIES = 5;
    private static final long DAY_MS = 86_400_000L;
    /** 2000-01-01T00:00Z, the day count's origin. */
    private static final long EPOCH_MS = 946_684_800_000L;

    private final String marking;
    private final String mksName;
    private final int aaCode;
    private final int gr;
    private final int uid;
    private final byte[] kConnect;
    private final int batteryLevel;
    private final String firmwareVersion;
    private final long activationMillis;
    private final byte pairingMode;
    private final BluetoothGattCharacteristic firmwareRev;
    private final BluetoothGattCharacteristic response;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final List<String> received = new ArrayList<>();
    private final KeyOad oad;
    private String pin;
    private int pinTriesLeft = MAX_PIN_TRIES;
    private boolean pinActivation;
    private long activationEnd;
    private byte[] pendingAsync;
    // Session state: set up by REQ_PRES with a connect packet, then AUTH, then AUTH_PIN.
    private byte[] randomOne;
    private byte[] sessionTime;
    private CliqAesEncryptor sessionEncryptor;
    private byte[] sessionKey;
    private boolean pinValidated;

    /**
     * @param pin the key's PIN, null when none is set (then PIN activation is off)
     * @param activated whether the key starts activated (for its activation time)
     */
    public BleKeyStandIn(Context context, String address, String marking, String mksName, int gr, int uid,
                         byte[] kConnect, String pin, boolean activated, int batteryLevel,
                         String firmwareVersion, String bleFirmwareVersion) {
        super(context, address);
        this.marking = marking;
        this.mksName = mksName;
        this.aaCode = 1;
        this.gr = gr;
        this.uid = uid;
        this.kConnect = kConnect.clone();
        this.pin = pin;
        this.pinActivation = pin != null;
        this.batteryLevel = batteryLevel;
        this.firmwareVersion = firmwareVersion;
        this.activationMillis = 8 * 3_600_000L;
        this.activationEnd = activated ? System.currentTimeMillis() + activationMillis : System.currentTimeMillis();
        this.pairingMode = 0; // the key starts pairing itself (peripheral initiated)

        BluetoothGattService info = newService(AttributeHandles.DEVICE_INFORMATION_SERVICE.getUuid());
        firmwareRev = addCharacteristic(info, AttributeHandles.FIRMWARE_REV_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ);
        setText(firmwareRev, bleFirmwareVersion);
        setText(addCharacteristic(info, AttributeHandles.SOFTWARE_REV_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ),
                "SN" + uid);
        setText(addCharacteristic(info, AttributeHandles.HARDWARE_REV_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ),
                "2.1.0");
        BluetoothGattService key = newService(AttributeHandles.BLE_KEY_SERVICE.getUuid());
        addCharacteristic(key, AttributeHandles.BLE_KEY_COMMAND_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE);
        response = addCharacteristic(key, AttributeHandles.BLE_KEY_RESPONSE_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ);
        notifyCharacteristic = addCharacteristic(key, AttributeHandles.BLE_KEY_NOTIFY_CHARACTERISTIC.getUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService oadService = newService(AttributeHandles.OAD_SERVICE.getUuid());
        oad = new KeyOad(this, new BluetoothGattService[]{info, key, oadService}, oadService,
                addCharacteristic(oadService, AttributeHandles.OAD_IDENTIFY_CHARACTERISTIC.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                addCharacteristic(oadService, AttributeHandles.OAD_BLOCK_TRANSFER_CHARACTERISTIC.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    /** A key with PIN activation on (PIN set), deactivated, BLE firmware 2.5.0. */
    public BleKeyStandIn(Context context, String address, String pin) {
        this(context, address, "KEY-0042", "STANDINMKS", 12, 42, defaultKConnect(), pin, false, 16, "10.2.7", "2.5.0");
    }

    public static byte[] defaultKConnect() {
        return "stand-in kConnect".substring(0, 16).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    protected byte[] advertisingData() {
        if (oad.isInOadMode()) {
            return concat(adStructure(0x01, new byte[]{0x06}), adStructure(0x03, new byte[]{(byte) 0xC0, (byte) 0xFF}),
                    adStructure(0x09, "CLIQ KEY OAD".getBytes(StandardCharsets.US_ASCII)));
        }
        return concat(
                adStructure(0x01, new byte[]{0x06}),
                adStructure(0xFF, new byte[]{(byte) CLIQ_MANUFACTURER_ID, (byte) (CLIQ_MANUFACTURER_ID >> 8),
                        CLIQ_MARKER, (byte) (getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED ? 1 : 0), pairingMode}),
                adStructure(0x09, "CLIQ KEY".getBytes(StandardCharsets.US_ASCII)));
    }

    @Override
    protected void onConnected() {
        if (!oad.isInOadMode() && getBondState() != android.bluetooth.BluetoothDevice.BOND_BONDED) {
            bond();
        }
    }

    @Override
    protected void onDisconnected() {
        endSession();
    }

    /** The key is put in a cylinder that asks for an online open: the key tells the app. */
    public void insertInOnlineOpenCylinder() {
        sendAsync(CliqBleCommandCode.ONLINE_OPEN);
    }

    /** Same, for a cylinder that asks for activation. */
    public void insertInActivateCylinder() {
        sendAsync(CliqBleCommandCode.ACTIVATE);
    }

    /** Same, for a cylinder that asks for activation and online open. */
    public void insertInActivateOnlineOpenCylinder() {
        sendAsync(CliqBleCommandCode.ACTIVATE_AND_ONLINE_OPEN);
    }

    public boolean isActivated() {
        return pinActivation && activationEnd > System.currentTimeMillis();
    }

    /** The key's identity, under which the app keeps its kConnect. */
    public CliqIdentity getIdentity() {
        return new CliqIdentity(aaCode, PaddedMksName.fromString(new String(ascii(mksName, 15), StandardCharsets.US_ASCII)),
                CliqFunctionCode.K, gr, uid);
    }

    public byte[] getKConnect() {
        return kConnect.clone();
    }

    public String getMarking() {
        return marking;
    }

    public String getPin() {
        return pin;
    }

    public int getPinTriesLeft() {
        return pinTriesLeft;
    }

    public String getBleFirmwareVersion() {
        return new String(firmwareRev.getValue(), StandardCharsets.US_ASCII);
    }

    /** What the key has been sent, one entry a message: the ASIC command or BLE command name. */
    public List<String> getReceived() {
        return received;
    }

    void setBleFirmwareVersion(String version) {
        setText(firmwareRev, version);
    }

    void offer(BluetoothGattService... services) {
        setServices(services);
    }

    void reboot() {
        restart();
    }

    /** OAD notifications go out one connection interval later. */
    void notifyOad(BluetoothGattCharacteristic characteristic, byte[] value) {
        later(() -> notify(characteristic, value), 20);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(AttributeHandles.BLE_KEY_COMMAND_CHARACTERISTIC.getUuid())) {
            onCommand(value);
        } else {
            oad.onWrite(uuid, value);
        }
    }

    private void onCommand(byte[] bytes) {
        CliqAsicCommand asic = CliqAsicCommand.fromBytes(new ImmutableByteArray(bytes));
        if (asic != null) {
            received.add(asic.getCommandCode().name());
            answer(asicReply(bytes, asic));
        } else if (bytes.length >= 3 && bytes[0] == 0x02) {
            onBleCommand(bytes[2]);
        } else if (bytes.length >= 4 && bytes[0] == 0x04) {
            // The app's answer to the key's own request (an abort when nobody handles it).
            received.add("REPLY " + Integer.toHexString(bytes[2] & 0xff) + " " + Integer.toHexString(bytes[3] & 0xff));
            pendingAsync = null;
        }
    }

    private void onBleCommand(byte code) {
        if (code == CliqBleCommandCode.EMPTY.toByte()) {
            return; // keep-alive, no reply
        }
        if (code == CliqBleCommandCode.UNPAIR.toByte()) {
            received.add("UNPAIR");
            answer(new byte[]{0x04, 4, code, 0x11});
            unbond();
        } else {
            received.add("BLE " + code);
            answer(new byte[]{0x04, 4, code, 0x20});
        }
    }

    private void answer(byte[] reply) {
        response.setValue(reply);
        notify(notifyCharacteristic, new byte[]{1}); // KEY_SYNC_RESPONSE_AVAILABLE
    }

    private void sendAsync(CliqBleCommandCode code) {
        pendingAsync = new byte[]{0x02, 3, code.toByte()};
        response.setValue(pendingAsync);
        notify(notifyCharacteristic, new byte[]{2}); // KEY_ASYNC_COMMAND_AVAILABLE
    }

    private byte[] asicReply(byte[] frame, CliqAsicCommand command) {
        byte[] data = command.getDataAndMac().getRaw();
        switch (command.getCommandCode()) {
            case RD_MARKING:
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, ascii(marking, 10));
            case RD_KEY_STATUS:
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, status());
            case BLE_SESSION:
                if (data.length > 0 && data[0] == 0) {
                    endSession();
                }
                return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, new byte[0]);
            case REQ_PRES:
                return reqPres(frame, data);
            case AUTH:
                return auth(frame, data);
            case AUTH_PIN:
                return authPin(frame, decrypt(frame, data));
            case SET_CONNECT_PIN:
                return setPin(frame, decrypt(frame, data));
            case SET_ACTIVATION:
                return setActivation(frame, decrypt(frame, data));
            default:
                return reply(frame, CliqAsicAcknowledgementCode.CMD_ERR, new byte[0]);
        }
    }

    private byte[] reqPres(byte[] frame, byte[] packet) {
        // A connect packet (flag byte 29) starts a session: the key draws random one.
        if (packet.length >= 30 && packet[29] == 1) {
            endSession();
            randomOne = new byte[8];
            new java.security.SecureRandom().nextBytes(randomOne);
            sessionTime = Arrays.copyOfRange(packet, 22, 26);
        }
        byte[] data = new byte[34];
        data[0] = (byte) aaCode;
        System.arraycopy(ascii(mksName, 15), 0, data, 1, 15);
        data[16] = CliqFunctionCode.K.toByte();
        putShort(data, 17, gr);
        putShort(data, 19, uid);
        if (randomOne != null) {
            System.arraycopy(randomOne, 0, data, 26, 8);
        }
        return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, data);
    }

    private byte[] auth(byte[] frame, byte[] data) {
        if (randomOne == null || data.length < 24) {
            return reply(frame, CliqAsicAcknowledgementCode.AUTH_ERR, new byte[0]);
        }
        byte[] nonce = Arrays.copyOfRange(data, 16, 24);
        byte[] codeOne = new CliqAesEncryptor(derive(randomOne, new byte[8]))
                .encryptAuthenticationCode(new ImmutableByteArray(authPayload(randomOne))).getRaw();
        if (!Arrays.equals(codeOne, Arrays.copyOfRange(data, 0, 16))) {
            return reply(frame, CliqAsicAcknowledgementCode.AUTH_ERR, new byte[0]);
        }
        CliqAesKey keyTwo = derive(randomOne, nonce);
        sessionKey = keyTwo.toBytes();
        sessionEncryptor = new CliqAesEncryptor(keyTwo);
        byte[] codeTwo = sessionEncryptor.encryptAuthenticationCode(new ImmutableByteArray(authPayload(nonce))).getRaw();
        return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, codeTwo);
    }

    private byte[] authPin(byte[] frame, byte[] data) {
        if (data == null) {
            return reply(frame, CliqAsicAcknowledgementCode.AUTH_ERR, new byte[]{(byte) pinTriesLeft});
        }
        if (pinTriesLeft == 0) {
            return reply(frame, CliqAsicAcknowledgementCode.PIN_DISABLED, new byte[]{0});
        }
        String entered = new String(data, 0, data.length - 1, StandardCharsets.US_ASCII);
        if (entered.equals(pin)) {
            pinTriesLeft = MAX_PIN_TRIES;
            pinValidated = true;
            return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, new byte[]{(byte) pinTriesLeft});
        }
        pinTriesLeft--;
        return reply(frame, CliqAsicAcknowledgementCode.AUTH_ERR, new byte[]{(byte) pinTriesLeft});
    }

    private byte[] setPin(byte[] frame, byte[] data) {
        if (data == null || !pinValidated) {
            return reply(frame, CliqAsicAcknowledgementCode.KEY_NOT_AUTH, new byte[0]);
        }
        pin = new String(data, StandardCharsets.US_ASCII);
        pinActivation = true;
        return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, new byte[0]);
    }

    private byte[] setActivation(byte[] frame, byte[] data) {
        // Activation needs the PIN in this session; deactivation only the authenticated session.
        if (data == null || data.length < 1 || (data[0] == 1 && !pinValidated)) {
            return reply(frame, CliqAsicAcknowledgementCode.KEY_NOT_AUTH, new byte[0]);
        }
        long now = System.currentTimeMillis();
        activationEnd = data[0] == 1 ? now + activationMillis : now;
        byte[] end = new byte[5];
        putTime(end, 0, activationEnd, true);
        return reply(frame, CliqAsicAcknowledgementCode.EXECUTED, end);
    }

    private byte[] status() {
        byte[] data = new byte[47];
        putTime(data, 0, System.currentTimeMillis(), true);
        // Validity start and end (bytes 5-12) stay zero: no validity limit.
        putTime(data, 13, activationEnd, true);
        data[18] = (byte) pinTriesLeft;
        data[19] = (byte) ((pinActivation ? 0x01 : 0) | (pin != null ? 0x02 : 0));
        data[20] = (byte) aaCode;
        System.arraycopy(ascii(mksName, 15), 0, data, 21, 15);
        data[36] = CliqFunctionCode.K.toByte();
        putShort(data, 37, gr);
        putShort(data, 39, uid);
        String[] version = firmwareVersion.split("\\.");
        data[41] = (byte) Integer.parseInt(version[1]);
        data[42] = (byte) Integer.parseInt(version[0]);
        putShort(data, 43, Integer.parseInt(version[2]));
        data[46] = (byte) batteryLevel;
        return data;
    }

    private void endSession() {
        randomOne = null;
        sessionEncryptor = null;
        sessionKey = null;
        pinValidated = false;
    }

    /** The same 32-byte block the app's session builds: random, time, own and key function. */
    private byte[] authPayload(byte[] random) {
        byte[] payload = new byte[32];
        System.arraycopy(random, 0, payload, 0, 8);
        System.arraycopy(sessionTime, 0, payload, 8, 4);
        payload[12] = 1;
        payload[16] = CliqFunctionCode.F_CONNECT_SOFTWARE.toByte();
        payload[21] = CliqFunctionCode.K.toByte();
        putShort(payload, 22, gr);
        putShort(payload, 24, uid);
        return payload;
    }

    private CliqAesKey derive(byte[] first, byte[] second) {
        byte[] input = concat(first, second);
        return new CliqAesKey(new CliqAesEncryptor(new CliqAesKey(new ImmutableByteArray(kConnect)))
                .encryptEcb(new ImmutableByteArray(input)));
    }

    /**
     * Decrypts a session command's data (7 random bytes, padding count, data, MAC, padding) and
     * checks its MAC over the plain frame; null when there is no session or the MAC is wrong.
     */
    private byte[] decrypt(byte[] frame, byte[] encrypted) {
        if (sessionEncryptor == null) {
            return null;
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(new byte[16]));
            plain = cipher.doFinal(encrypted);
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
        int end = plain.length - (plain[7] & 0xff);
        byte[] data = Arrays.copyOfRange(plain, 8, end - 8);
        byte[] mac = Arrays.copyOfRange(plain, end - 8, end);
        byte[] header = {frame[0], frame[1], frame[2], frame[3], (byte) data.length};
        byte[] expected = sessionEncryptor.calculateAsicMac(new ImmutableByteArray(concat(header, data))).getRaw();
        return Arrays.equals(mac, expected) ? data : null;
    }

    /** Day count (day 1 is 2000-01-01), minute of day and second, as the key's clock keeps them. */
    private static void putTime(byte[] target, int offset, long millis, boolean withSeconds) {
        long since = millis - EPOCH_MS;
        putShort(target, offset, (int) (since / DAY_MS) + 1);
        putShort(target, offset + 2, (int) (since % DAY_MS / 60_000));
        if (withSeconds) {
            target[offset + 4] = (byte) (since % 60_000 / 1000);
        }
    }
}
