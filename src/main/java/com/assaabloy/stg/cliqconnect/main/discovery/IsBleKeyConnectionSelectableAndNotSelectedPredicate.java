/*
 * Decides whether a discovered key connection may be offered for selection. It looks up the stored
 * key container by the connection's MAC address, and the container must exist, be in range and not
 * be timed out. The connection must also not be bonded, and its MAC must not already be selected.
 * The repositories come from the factory once, when the predicate is constructed.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Predicate;
import com.assaabloy.stg.cliqconnect.android.domain.HasTimedOutPredicate;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;

class IsBleKeyConnectionSelectableAndNotSelectedPredicate implements Predicate<BleCliqKeyConnection>{

    private final Predicate<BleKeyContainer> innerPredicate = new IsWithinRangeAndNotTimedOutPredicate();
    private final UnmodifiableRepository<MacAddress, BleKeyContainer> repository = BleKeyContainerRepositoryFactory.getRepository();
    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository =
            BleKeyContainerRepositoryFactory.getSelectionRepository();

    @Override
    public boolean test(BleCliqKeyConnection connection) {
        // A null connection is rejected before any repository lookup.
        if (connection==null){
            return false;
        }
        MacAddress macAddress = connection.getMacAddress();
        BleKeyContainer container = repository.get(macAddress);
        // The container check runs first, so the bonded and selection checks only run when the MAC
        // is known and its container is in range and not timed out.
        return innerPredicate.test(container)
                && !connection.isBonded()
                && !selectionRepository.containsSelected(macAddress);
    }

    /**
     * Accepts a container only if it exists, is not out of range and has not timed out.
     */
    private static final class IsWithinRangeAndNotTimedOutPredicate implements Predicate<BleKeyContainer>{
        private final HasTimedOutPredicate innerPredicate = new HasTimedOutPredicate();
        @Override
        public boolean test(BleKeyContainer container) {
            // A null container (a MAC the repository does not know) yields false before
            // isOutOfRange could dereference it.
            return container != null
                    && !container.isOutOfRange()
                    && !innerPredicate.test(container);
        }
    }
}
