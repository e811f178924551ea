/*
 * Decides whether a discovered PD connection may be offered for selection, using the stored PD
 * found under the connection's MAC address. Unlike the key variant, it has no bonded check. Its
 * selection lookup uses the MAC stored on the PD, not the connection's MAC.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Predicate;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.HasTimedOutPredicate;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;

class IsBlePdConnectionSelectableAndNotSelectedPredicate implements Predicate<BleCliqPdConnection> {
    private final Predicate<AbstractKeyContainer> innerPredicate = new HasTimedOutPredicate();
    private final UnmodifiableRepository<MacAddress, BlePd> repository =
            BlePdRepositoryFactory.getRepository();
    private final UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository =
            BlePdRepositoryFactory.getSelectionRepository();

    @Override
    public boolean test(BleCliqPdConnection connection) {
        // A null connection is rejected without touching the repositories.
        if (connection == null) {
            return false;
        }

        MacAddress macAddress = connection.getMacAddress();
        BlePd pd = repository.get(macAddress);
        // The null check must come first because every later condition dereferences the PD; the
        // timeout check passes the PD as an AbstractKeyContainer to HasTimedOutPredicate.
        return pd != null
                && !selectionRepository.containsSelected(pd.getMacAddress())
                && !pd.isOutOfRange()
                && !innerPredicate.test(pd);
    }
}
