/*
 * Tracks keys as they appear in and leave the key connection list, and reports them on the event
 * bus. When a connection is added, a scan-found event is posted only if the repository holds no
 * container for its MAC address. A status event with signal strength, OAD mode and pairing mode is
 * posted every time. When a connection is removed, a known key's container is marked out of range
 * and its status is published, while an unknown key is reported as found instead. The class only
 * reads the repository, which comes from the factory unless it is passed to the private
 * constructor.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionList;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnection;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyScanFound;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;

import java.util.Objects;

class BleCliqKeyConnectionListListener implements BleCliqKeyConnectionList.Listener {

    private static final String TAG = "BleCliqKeyConnectionLis";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Read-only lookup of key containers by address; it decides whether an address is new and
     * finds the container to mark on removal.
     */
    private final UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository;

    BleCliqKeyConnectionListListener() {
        this(BleKeyContainerRepositoryFactory.getRepository());
    }

    private BleCliqKeyConnectionListListener(UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository) {
        this.bleKeyRepository = bleKeyRepository;
    }

    @Override
    public void onAdded(BleCliqKeyConnection connection) {
        logger.debug(String.format("onAdded(connection=[%s])", connection));

        String formattedAddress = connection.getMacAddress().toString();
        boolean isInOadMode = connection.isInOadMode();
        // The type label is used only in the log line: "key;" for a normal key and "key;oad;" in
        // OAD mode.
        String type = "key;" + (isInOadMode ? "oad;" : "");
        String scanRecord = connection.toString();

        logger.verbose(String.format("Scan record for %s parsed to type [%s], data [%s]",
                formattedAddress, type, scanRecord));

        BleCliqPairingMode pairingMode = connection.getPairingMode();
        handleBleKeyDetected(connection, isInOadMode, pairingMode);
    }

    @Override
    public void onRemoved(BleCliqKeyConnection connection) {
        logger.debug(String.format("onRemoved(connection=[%s])", connection));

        BleKeyContainer bleKey = bleKeyRepository.get(connection.getMacAddress());
        if (bleKey == null) {
            // For an address with no container, removal posts a scan-found event built from the
            // connection's current values instead of a status update.
            EventBusProvider.post(newScanBleDeviceFound(connection,
                    connection.isInOadMode(), connection.getPairingMode()));
        } else {
            // For a known key, the container is marked out of range and the change is published
            // through the external status event.
            bleKey.setOutOfRange();
            EventBusProvider.post(new CliqKeyStatusUpdated(bleKey));
        }
    }

    private void handleBleKeyDetected(BleCliqConnection connection,
                                      boolean isInOadMode,
                                      BleCliqPairingMode pairingMode) {
        // The scan-found event is posted before the status event, so a new address is announced
        // before its first status update.
        if (isNewBleKey(connection)) {
            EventBusProvider.post(newScanBleDeviceFound(connection, isInOadMode, pairingMode));
        }

        // This event is posted for new and known keys alike.
        EventBusProvider.post(newBleKeyStatusUpdated(connection, isInOadMode, pairingMode));
    }

    private boolean isNewBleKey(BleCliqConnection connection) {
        return !bleKeyRepository.contains(connection.getMacAddress());
    }

    private static BleKeyScanFound newScanBleDeviceFound(BleCliqConnection connection,
                                                         boolean isInOadMode,
                                                         BleCliqPairingMode pairingMode) {
        // The BLE name must be non-null. A connection without one makes requireNonNull throw
        // NullPointerException, and no scan-found event is posted.
        String bleName = Objects.requireNonNull(connection.getBleName());
        return new BleKeyScanFound(connection.getMacAddress(), bleName, connection.getRssi(), isInOadMode, pairingMode);
    }

    private static BleKeyStatusUpdated newBleKeyStatusUpdated(BleCliqConnection connection,
                                                              boolean isInOadMode,
                                                              BleCliqPairingMode pairingMode) {
        return new BleKeyStatusUpdated(connection.getMacAddress(), connection.getRssi(), isInOadMode, pairingMode);
    }
}
