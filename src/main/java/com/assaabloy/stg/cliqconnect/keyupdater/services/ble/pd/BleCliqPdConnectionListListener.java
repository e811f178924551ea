/*
 * Turns changes in the SDK's list of detected BLE PD connections into application events, checking
 * each address against the shared BLE PD repository. When a connection is added, a scan-found
 * event is posted for an address the repository does not hold, and a status-updated event with the
 * RSSI is posted in every case. When a connection is removed, a known PD is marked out of range
 * and a status-changed event is posted. An unknown address still produces a scan-found event built
 * from the removed connection.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

import androidx.annotation.NonNull;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionList;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer.State;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdScanFound;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;

import java.util.Objects;

import static java.lang.String.format;

/**
 * React on BLE CLIQ PDs detected and updates application state accordingly.
 */
class BleCliqPdConnectionListListener implements BleCliqPdConnectionList.Listener {

    private static final String TAG = "BleCliqPdConnectionList";
    private final Logger logger = new Logger(this, TAG);

    /**
     * Read-only view of the repository from the factory; it decides whether an address counts as
     * new or known.
     */
    private final UnmodifiableRepository<MacAddress, BlePd> blePdRepository = BlePdRepositoryFactory.getRepository();

    @Override
    public void onAdded(@NonNull BleCliqPdConnection addedConnection) {
        logger.debug(format("onAdded(connection=[%s])", addedConnection));
        String address = addedConnection.getMacAddress().toString();
        logger.verbose(format("Scan record for %s parsed to type pd, data [%s]", address, addedConnection));

        handleBlePdDetected(addedConnection);
    }

    /**
     * Marks a known BLE PD as out of range when its connection is removed from the detected list.
     *
     * @param removedConnection connection which has been removed
     */
    @Override
    public void onRemoved(@NonNull BleCliqPdConnection removedConnection) {
        logger.debug(format("onRemoved(connection=[%s])", removedConnection));
        // The lookup is by MAC address; null means the removed address was never added to the
        // repository.
        BlePd plannedBlePd = blePdRepository.get(removedConnection.getMacAddress());
        if (plannedBlePd == null) {
            EventBusProvider.post(newScanBlePdFound(removedConnection));
        }
        else {
            plannedBlePd.setOutOfRange();
            // Only AVAILABLE drops to DISCONNECTED; ERROR or any other state stays as set.
            if (plannedBlePd.getStatus() == State.AVAILABLE) {
                plannedBlePd.setStatus(State.DISCONNECTED);
            }
            EventBusProvider.post(new CliqKeyStatusUpdated(plannedBlePd));
        }
    }

    private void handleBlePdDetected(@NonNull BleCliqConnection connection) {
        // The scan-found event comes before the status update, so listeners learn of a new PD
        // before they get its RSSI.
        if (isNewBlePd(connection)) {
            EventBusProvider.post(newScanBlePdFound(connection));
        }
        // Posted for known and new PDs alike, so each addition refreshes the signal strength.
        EventBusProvider.post(newBlePdStatusUpdated(connection));
    }

    private boolean isNewBlePd(@NonNull BleCliqConnection connection) {
        return !blePdRepository.contains(connection.getMacAddress());
    }

    @NonNull
    private static BlePdScanFound newScanBlePdFound(@NonNull BleCliqConnection connection) {
        //noinspection ConstantConditions
        String name = Objects.requireNonNull(connection.getBleName());
        return new BlePdScanFound(connection.getMacAddress(), name, connection.getRssi());
    }

    @NonNull
    private static BlePdStatusUpdated newBlePdStatusUpdated(@NonNull BleCliqConnection connection) {
        return new BlePdStatusUpdated(connection.getMacAddress(), connection.getRssi());
    }

}
