/*
 * Sends the firmware image, block by block, to a key that is already in OAD mode. innerStart
 * enables notifications on the identify and block-transfer characteristics and writes the image
 * header. After that, each block-transfer notification carries the index of the block to send, and
 * requestBlock writes that block and posts progress. A volatile busy flag allows one GATT request
 * at a time: it is raised before each enable or write and lowered by setGattNotBusy. When progress
 * reaches the maximum the connection leaves OAD mode and the operation succeeds; failures are
 * stored in the helper and go to the listener and Tracker.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.assaabloy.cliq.sdk.ble.gatt.AttributeHandles;
import com.assaabloy.cliq.sdk.ble.gatt.BleCliqGattHandler;
import com.assaabloy.cliq.sdk.ble.gatt.CharacteristicHandle;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.ble.key.FwUpgradeGattHelper;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.AbstractBleCliqKeyBleFwUpgradeError.Type;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performs a BLE FW upgrade.
 *
 * @see Listener
 */
public class BleCliqKeyBleFwUpgradeOperation extends BleCliqKeyOperation implements FwUpgradeGattHelper {


    private final Listener listener;
    private final BleCliqKeyFirmwareFile firmware;
    private final BleCliqGattHandler gattHandler;
    private final BleCliqKeyConnection connection;
    // 2 bytes block index followed by 16 bytes block data
    private final byte[] blockBuffer = new byte[18];
    /**
     * Starts at -1 so the first accepted block always posts progress; getAndSet swaps in the new
     * value and returns the previous one in one step.
     */
    private final AtomicInteger lastProgress = new AtomicInteger(-1);
    /**
     * Volatile because waitWhileBusy polls it while a different thread lowers it through
     * setGattNotBusy.
     */
    private volatile boolean gattBusy;
    /**
     * Set in innerStart; until then getHelper throws IllegalStateException, which is why the
     * failure paths test it for null.
     */
    private FwUpgradeHelper helper;
    private final Logger log = new Logger(this, "BleCliqKeyBleFwUpgradeO");


    /**
     * Constructs a new instance.
     *
     * <p>It is mandatory to invoke {@link #start()} on the returned instance to carry out the operation.
     *
     * @param context the Context
     * @param connection the target
     * @param listener the Listener instance to be notified of progress, success or failure
     */
    public BleCliqKeyBleFwUpgradeOperation(Context context, BleCliqKeyConnection connection, Listener listener) {
        // Uses the image opened by FileToStreamConverter; the package-private constructor accepts
        // any other firmware file.
        this(context, connection, listener, new BleCliqKeyFirmwareFile(FileToStreamConverter.openStream("CliqBLEOAD_2_5_0.bin")));
    }


    BleCliqKeyBleFwUpgradeOperation(Context context, BleCliqKeyConnection connection, Listener listener, BleCliqKeyFirmwareFile firmware) {
        super(context, connection);
        this.connection = connection;
        this.gattHandler = connection.getGattHandler();
        this.listener = listener;
        this.firmware = firmware;
    }


    private void reportFailure(BleCliqKeyConnection connection) {
        // Runs later on the listener handler, so the error is read when the callback executes;
        // with no helper or no recorded error the listener gets the shared UNKNOWN instance.
        listener.onBleFwUpgradeFailure(connection, firstNonNull(helper == null ? null : getError(), BleCliqKeyBleFwUpgradeError.UNKNOWN));
    }

    private void reportSuccess(BleCliqKeyConnection connection) {
        listener.onBleFwUpgradeSuccess(connection);
    }


    private void waitForNotBusy(int maxWaitTimeInMillis) throws FirmwareUpgradeException {
        log.verbose(String.format(Locale.ROOT, "waitForNotBusy(maxWaitTimeInMillis=[%d])", maxWaitTimeInMillis));
        boolean currentlyBusy = waitWhileBusy(maxWaitTimeInMillis);
        log.verbose(String.format("Wait done (currentlyBusy=%s)", currentlyBusy));
        if (currentlyBusy) throw new FirmwareUpgradeException("Still busy after wait.", Type.STILL_BUSY);
    }

    private FwUpgradeHelper getHelper() {
        FwUpgradeHelper helper = this.helper;
        if (helper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }
        return helper;
    }

    private void enableBlockTransfer() throws FirmwareUpgradeException {
        CharacteristicHandle characteristic = AttributeHandles.OAD_BLOCK_TRANSFER_CHARACTERISTIC;
        // Blocks are written without response; pacing comes from the key's block-transfer
        // notifications, each of which lowers the busy flag in onCharacteristicChanged.
        gattHandler.setWriteType(characteristic, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        enableCharacteristic(characteristic);
    }


    /**
     * Returns the error if an error has occurred, otherwise {@code null}.
     *
     * <p>Note that this method can be safely called when handling the {@link Listener#onBleFwUpgradeFailure} event.
     *
     * @return the error or {@code null}
     * @see Listener#onBleFwUpgradeFailure
     */
    public BleCliqKeyBleFwUpgradeError getError() {
        return getHelper().getError();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void innerStart() {
        helper = new FwUpgradeHelper();
        // The helper already exists at this check, so a rejected start leaves getError returning
        // null instead of throwing.
        if (!connection.isInOadMode()) {
            throw new IllegalStateException("Key must first be set to OAD mode!");
        }
        connection.setFwUpgradeGattHelper(this);
        log.info("Perform BLE FW upgrade OAD");
        CharacteristicHandle identifyCharacteristic = AttributeHandles.OAD_IDENTIFY_CHARACTERISTIC;
        try {
            // Each enable waits up to three seconds for the flag to drop, so the header is written
            // only after both notifications are set up; any step that throws skips the rest.
            enableCharacteristic(identifyCharacteristic);
            enableBlockTransfer();
            writeFileHeader(identifyCharacteristic);
        } catch (FirmwareUpgradeException e) {
            log.debug("Error during BLE FW upgrade", e);
            // The exception's type becomes the recorded error before fail(), where notifyFailure
            // reads it.
            helper.setError(new BleCliqKeyBleFwUpgradeError(e.getType()));
            fail();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyFailure(BleCliqKeyConnection connection) {
        postToListenerHandler(() -> reportFailure(connection));
        // Tracking happens here while the listener is told asynchronously; with no recorded error
        // only an assertion is logged and nothing is tracked.
        BleCliqKeyBleFwUpgradeError error = helper == null ? null : getError();
        if (error == null) {
            log.assertion("Cannot track firmware upgrade failure as no error was set!");
        } else {
            Tracker.trackBleKeyFwUpgradeFailure(BleCliqKeyFirmwareFileInfo.getVersion(), connection.getPairingMode().getDisplayName(), error, getDurationMs());
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifySuccess(BleCliqKeyConnection connection) {
        postToListenerHandler(() -> reportSuccess(connection));
        Tracker.trackBleKeyFwUpgradeSuccess(BleCliqKeyFirmwareFileInfo.getVersion(), connection.getPairingMode().getDisplayName(), getDurationMs());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCharacteristicChanged(CharacteristicHandle handle, ImmutableByteArray value) {
        setGattNotBusy();
        if (AttributeHandles.OAD_BLOCK_TRANSFER_CHARACTERISTIC.equals(handle)) {
            // The first two notification bytes form a 16-bit block index with byte 0 as the low
            // byte; for bytes 0x05, 0x01 the index is 0x0105, that is 261.
            int blockIndex = ByteUtil.bytesToIntBigEndian((byte) 0, (byte) 0, value.get(1), value.get(0));
            // An index of 0xFFFF sends no block; the busy flag was still cleared above.
            if (blockIndex == 0xFFFF) {
                log.warning("Download error. Ignoring...");
            } else {
                // Blocks are sent in the order the key asks for them, including repeats of the
                // same index.
                requestBlock(handle, blockIndex);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setErrorDisconnected() {
        getHelper().setError(new BleCliqKeyBleFwUpgradeError(Type.BLE_DISCONNECTED));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setGattNotBusy() {
        gattBusy = false;
    }


    private boolean writeCharacteristic(CharacteristicHandle characteristic, ImmutableByteArray value) {
        // Only one request may be outstanding; a write attempted while busy is dropped and
        // reported as false, not queued.
        if (gattBusy) {
            log.warning("Busy. Skip writing characteristic...");
            return false;
        }
        gattBusy = true;
        if (!gattHandler.write(characteristic, value)) {
            // Lowered again when the handler rejects the write, so later writes are not blocked.
            gattBusy = false;
            return false;
        }
        return true;
    }


    private void writeFileHeader(CharacteristicHandle characteristic) throws FirmwareUpgradeException {
        log.debug(String.format("writeFileHeader(characteristic=[%s])", characteristic));
        log.info(String.format("Writing BLE FW upgrade header [%s].", firmware.getImage()));
        // Fails when busy or rejected by the handler; an accepted header write leaves the flag
        // raised until setGattNotBusy is called.
        boolean success = writeCharacteristic(characteristic, firmware.getHeader());
        if (!success) {
            throw new FirmwareUpgradeException("Writing BLE FW upgrade header failed.", Type.WRITE_HEADER_FAILED);
        }
    }

    boolean waitWhileBusy(int maxWaitTimeInMillis) {
        final int sleepTimeInMillis = 20;
        // Rounds the wait up to whole 20 ms sleeps: 3000 ms gives (2999 / 20) + 1 = 150
        // iterations, and any value from 1 to 20 gives one; a flag already clear returns false
        // without sleeping.
        int maxIterations = ((maxWaitTimeInMillis - 1) / sleepTimeInMillis + 1);
        int i = 1;
        boolean isBusy = gattBusy;
        while ((i <= maxIterations) && isBusy) {
            log.verbose(String.format(Locale.ROOT, "Wait iteration %d", i));
            try {
                //noinspection BusyWait
                Thread.sleep(sleepTimeInMillis);
            } catch (InterruptedException e) {
                log.warning("Thread interrupted.", e);
                // Restores the interrupt status instead of aborting; polling continues until the
                // flag clears or the iterations run out.
                Thread.currentThread().interrupt();
            }
            isBusy = gattBusy;
            i++;
        }
        return isBusy;
    }

    private void enableCharacteristic(CharacteristicHandle characteristic) throws FirmwareUpgradeException {
        if (gattBusy) {
            throw new FirmwareUpgradeException("Characteristic not ready for upgrade.", Type.CHARACTERISTIC_NOT_READY);
        }
        log.verbose("Enabling characteristic on remote BLE device...");
        gattBusy = true;
        if (!gattHandler.enableNotification(characteristic)) {
            gattBusy = false;
            throw new FirmwareUpgradeException("Unable to set GATT characteristic notification.", Type.ENABLE_NOTIFICATION_FAILED);
        }
        // Blocks the calling thread for up to 3,000 ms until the flag drops; otherwise
        // waitForNotBusy throws STILL_BUSY.
        waitForNotBusy(3 * 1000);
    }


    private void requestBlock(CharacteristicHandle characteristic, int blockIndex) {
        log.debug(String.format(Locale.ROOT, "requestBlock(characteristic=[%s], blockIndex=[%d])", AttributeHandles.toLogString(characteristic), blockIndex));
        // Only the two low-order bytes of the little-endian encoding are sent, matching the 16-bit
        // index received, so 261 goes out as 0x05, 0x01; the next 16 buffer bytes carry data.
        byte[] blockIdentifierBytes = ByteUtil.intToBytesLittleEndian(blockIndex);
        blockBuffer[0] = blockIdentifierBytes[0];
        blockBuffer[1] = blockIdentifierBytes[1];
        // each block carries 16 bytes of firmware data
        int offset = blockIndex * 16;
        // Copies 16 bytes of image data starting at blockIndex * 16; block 261 reads offsets 4176
        // to 4191 into buffer positions 2 to 17.
        ImmutableByteArray.arrayCopy(firmware.getData(), offset, blockBuffer, 2, 16);
        boolean success = writeCharacteristic(characteristic, new ImmutableByteArray(blockBuffer));
        if (success) {
            // Computed only for an accepted write, so a skipped write neither advances nor
            // completes the upgrade.
            int progress = calculateProgress(offset);
            int previousProgress = lastProgress.getAndSet(progress);
            if (progress != previousProgress) {
                Percentage p = new Percentage(progress);
                log.verbose("Progress: " + p);
                postToListenerHandler(() -> notifyProgress(p));
                // Completion is detected only when the computed progress equals the maximum; the
                // connection then leaves OAD mode before succeed().
                if (Percentage.MAX.equals(p)) {
                    connection.setOad(false);
                    succeed();
                }
            }
        } else {
            log.error("Write OAD block failed!");
        }
    }

    private void notifyProgress(Percentage progress) {
        listener.onBleFwUpgradeProgress(connection, progress);
    }

    private int calculateProgress(int offset) {
        // Counts the block just written, using integer division. If Percentage.MAX.toInt() is 100
        // and the header length is 4,096, offset 2,032 gives 100 * 2,048 / 4,096 = 50. The length
        // comes from the parsed header, not from the loaded data.
        return Percentage.MAX.toInt() * (offset + 16) / firmware.getLength();
    }

    private static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }


    private class FwUpgradeHelper extends BaseHelper<BleCliqKeyBleFwUpgradeError> {
        private FwUpgradeHelper() {

        }
    }


    /**
     * Listener interface for receiving BLE FW upgrade related events.
     *
     * @see BleCliqKeyBleFwUpgradeOperation#BleCliqKeyBleFwUpgradeOperation(Context, BleCliqKeyConnection, Listener)
     */
    public interface Listener {


        /**
         * Called when BLE FW upgrade succeeds.
         *
         * @param connection the target
         */
        void onBleFwUpgradeSuccess(BleCliqKeyConnection connection);


        /**
         * Called when BLE FW upgrade fails.
         *
         * @param connection the target
         * @param error     the error details
         * @see BleCliqKeyBleFwUpgradeOperation#getError()
         */
        void onBleFwUpgradeFailure(BleCliqKeyConnection connection, BleCliqKeyBleFwUpgradeError error);


        /**
         * Called whenever the upgrade progress changes.
         *
         * @param connection the target
         * @param p         the progress as a percentage
         */
        void onBleFwUpgradeProgress(BleCliqKeyConnection connection, Percentage p);


    }

}
