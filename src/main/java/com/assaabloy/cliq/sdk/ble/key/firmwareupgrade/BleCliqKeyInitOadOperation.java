/*
 * Puts a key into OAD mode so that the block transfer can run. innerStart checks that a device is
 * set, that its BLE stack version is supported and that OAD mode is not already on. It then
 * enables notifications on the identify characteristic and writes the firmware image header to it.
 * Once that write is accepted, the connection is marked as in OAD mode and the operation succeeds
 * without waiting for a reply. GATT requests are serialised by a volatile busy flag, raised before
 * each request and lowered by setGattNotBusy.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.gatt.AttributeHandles;
import com.assaabloy.cliq.sdk.ble.gatt.BleCliqGattHandler;
import com.assaabloy.cliq.sdk.ble.gatt.CharacteristicHandle;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.ble.key.FwUpgradeGattHelper;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.AbstractBleCliqKeyBleFwUpgradeError.Type;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Locale;

/**
 * Initiates an OAD for BLE FW upgrade.
 *
 * @see Listener
 */
public class BleCliqKeyInitOadOperation extends BleCliqKeyOperation implements FwUpgradeGattHelper {


    private final Listener listener;
    private final BleCliqGattHandler gattHandler;
    private final BleCliqKeyFirmwareFile firmware;
    private final BleCliqKeyConnection connection;
    /**
     * Volatile because waitWhileBusy polls it while a different thread lowers it through
     * setGattNotBusy.
     */
    private volatile boolean gattBusy;
    /**
     * Created in innerStart after the device and stack checks; if either check throws, it stays
     * null and getError would throw IllegalStateException.
     */
    private InitOadHelper helper;
    private final Logger log = new Logger(this, "BleCliqKeyInitOadOperat");


    /**
     * Constructs a new operation for initializing an OAD.
     *
     * <p>It is mandatory to invoke {@link #start()} on the returned instance to carry out the operation.
     *
     * @param context the Context
     * @param connection the target
     * @param listener the Listener instance to be notified upon success or failure
     */
    public BleCliqKeyInitOadOperation(Context context, BleCliqKeyConnection connection, Listener listener) {
        super(context, connection);
        this.connection = connection;
        this.gattHandler = connection.getGattHandler();
        this.listener = listener;
        // The image is loaded here, so an empty or unreadable stream surfaces from the constructor
        // as FirmwareFileException rather than during start.
        this.firmware = new BleCliqKeyFirmwareFile(FileToStreamConverter.openStream("CliqBLEOAD_2_5_0.bin"));
    }

    private void reportSuccess(BleCliqKeyConnection connection) {
        listener.onInitOadSuccess(connection);
    }

    private void writeFileHeader(CharacteristicHandle characteristic) throws FirmwareUpgradeException {
        log.debug(String.format("writeFileHeader(characteristic=[%s])", characteristic));
        log.info(String.format("Writing BLE FW upgrade header [%s].", firmware.getImage()));
        boolean success = writeCharacteristic(characteristic, firmware.getHeader());
        if (!success) {
            throw new FirmwareUpgradeException("Writing BLE FW upgrade header failed.", Type.WRITE_HEADER_FAILED);
        }
    }

    private InitOadHelper getHelper() {
        InitOadHelper helper = this.helper;
        if (helper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }
        return helper;
    }


    /**
     * Returns the error if an error has occurred, otherwise {@code null}.
     *
     * <p>Note that this method can be safely called when handling the {@link Listener#onInitOadFailure} event.
     *
     * @return the error or {@code null}
     * @see Listener#onInitOadFailure
     */
    public BleCliqKeyInitOadError getError() {
        return getHelper().getError();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void innerStart() {
        BleCliqKey key = connection.getDevice();
        if (key == null) {
            throw new IllegalStateException("Key must be set!");
        }
        // Only the major and minor numbers are compared with the supported stack version; any
        // further part is ignored.
        if(!BleCliqKeyFirmwareFileInfo.isStackVersionSupported(key.getBleStackVersion())) {
            throw new IllegalStateException("Key hardware not supported!");
        }
        // Created before the OAD-mode check, so a rejected start still leaves getError returning
        // null rather than throwing.
        helper = new InitOadHelper();
        if (connection.isInOadMode()) {
            throw new IllegalStateException("Key is already in OAD mode!");
        }
        connection.setFwUpgradeGattHelper(this);
        log.info("Enabling OAD");
        CharacteristicHandle identifyCharacteristic = AttributeHandles.OAD_IDENTIFY_CHARACTERISTIC;
        try {
            // The enable blocks up to three seconds waiting for the flag to drop, and the header
            // write is attempted only after it succeeds.
            enableCharacteristic(identifyCharacteristic);
            writeFileHeader(identifyCharacteristic);
            // OAD mode is set as soon as the handler accepts the header write; no notification
            // from the key is awaited.
            connection.setOad(true);
            succeed();
        } catch (FirmwareUpgradeException e) {
            log.debug("Error during BLE FW upgrade", e);
            helper.setError(new BleCliqKeyInitOadError(e.getType()));
            fail();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyFailure(BleCliqKeyConnection connection) {
        // The error is resolved now, with UNKNOWN as fallback when there is no helper or nothing
        // was recorded, so the listener and Tracker always receive a non-null error.
        BleCliqKeyInitOadError error = firstNonNull(helper == null ? null : getError(), BleCliqKeyInitOadError.UNKNOWN);
        postToListenerHandler(() -> reportFailure(connection, error));
        Tracker.trackBleKeyFwUpgradeFailure(BleCliqKeyFirmwareFileInfo.getVersion(), connection.getPairingMode().getDisplayName(), error, getDurationMs());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifySuccess(BleCliqKeyConnection connection) {
        // Success is only posted to the listener; unlike a failure, it is not sent to Tracker.
        postToListenerHandler(() -> reportSuccess(connection));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCharacteristicChanged(CharacteristicHandle characteristicHandle, ImmutableByteArray value) {
        // Only logs; the busy flag is not cleared here, so after the header write it stays raised
        // until setGattNotBusy is called.
        log.debug(String.format("onCharacteristicChanged(characteristicHandle=[%s], value=[%s])", characteristicHandle, value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setErrorDisconnected() {
        // Records a disconnect as the error; this throws IllegalStateException if called before
        // innerStart created the helper.
        getHelper().setError(new BleCliqKeyInitOadError(Type.BLE_DISCONNECTED));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setGattNotBusy() {
        gattBusy = false;
    }


    private void reportFailure(BleCliqKeyConnection connection, BleCliqKeyInitOadError error) {
        listener.onInitOadFailure(connection, error);
    }

    private boolean writeCharacteristic(CharacteristicHandle characteristic, ImmutableByteArray value) {
        // An outstanding request makes the write fail immediately instead of queueing;
        // writeFileHeader turns that into WRITE_HEADER_FAILED.
        if (gattBusy) {
            log.warning("Busy. Skip writing characteristic...");
            return false;
        }
        gattBusy = true;
        if (!gattHandler.write(characteristic, value)) {
            // Lowered again when the handler rejects the write, so the flag does not stay raised
            // with no request pending.
            gattBusy = false;
            return false;
        }
        return true;
    }


    private void waitForNotBusy(int maxWaitTimeInMillis) throws FirmwareUpgradeException {
        log.verbose(String.format(Locale.ROOT, "waitForNotBusy(maxWaitTimeInMillis=[%d])", maxWaitTimeInMillis));
        boolean currentlyBusy = waitWhileBusy(maxWaitTimeInMillis);
        log.verbose(String.format("Wait done (currentlyBusy=%s)", currentlyBusy));
        if (currentlyBusy) throw new FirmwareUpgradeException("Still busy after wait.", Type.STILL_BUSY);
    }

    private void enableCharacteristic(CharacteristicHandle characteristic) throws FirmwareUpgradeException {
        // Fails at once with CHARACTERISTIC_NOT_READY when an earlier request is still
        // outstanding.
        if (gattBusy) {
            throw new FirmwareUpgradeException("Characteristic not ready for upgrade.", Type.CHARACTERISTIC_NOT_READY);
        }
        log.verbose("Enabling characteristic on remote BLE device...");
        gattBusy = true;
        if (!gattHandler.enableNotification(characteristic)) {
            gattBusy = false;
            throw new FirmwareUpgradeException("Unable to set GATT characteristic notification.", Type.ENABLE_NOTIFICATION_FAILED);
        }
        // Waits up to 3,000 ms, that is 150 polls of 20 ms, for setGattNotBusy; a flag still
        // raised after that becomes STILL_BUSY.
        waitForNotBusy(3 * 1000);
    }

    boolean waitWhileBusy(int maxWaitTimeInMillis) {
        final int sleepTimeInMillis = 20;
        // Rounds up to whole 20 ms sleeps: (maxWaitTimeInMillis - 1) / 20 + 1, so 3,000 gives 150
        // and 1 to 20 give one; a flag already clear returns false without sleeping.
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
                // Restores the interrupt status and keeps polling until the flag clears or the
                // iterations run out.
                Thread.currentThread().interrupt();
            }
            isBusy = gattBusy;
            i++;
        }
        return isBusy;
    }

    private static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }


    /**
     * Listener interface for receiving OAD related events.
     *
     * @see BleCliqKeyInitOadOperation#BleCliqKeyInitOadOperation(Context, BleCliqKeyConnection, Listener)
     */
    public interface Listener {


        /**
         * Called when an initiate OAD succeeds.
         *
         * @param connection the target
         */
        void onInitOadSuccess(BleCliqKeyConnection connection);


        /**
         * Called when an initiate OAD fails.
         *
         * @param connection the target
         * @param error     the error
         * @see BleCliqKeyInitOadOperation#getError()
         */
        void onInitOadFailure(BleCliqKeyConnection connection, BleCliqKeyInitOadError error);


    }


    /**
     * Holds the recorded error through BaseHelper, typed to BleCliqKeyInitOadError.
     */
    private class InitOadHelper extends BaseHelper<BleCliqKeyInitOadError> {
        private InitOadHelper() {

        }
    }


}
