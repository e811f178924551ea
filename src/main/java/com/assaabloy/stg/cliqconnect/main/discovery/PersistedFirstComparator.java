/*
 * Orders connections so that those whose MAC belongs to a currently selected key container or PD
 * come first. It is built from both selection repositories into one set of MAC addresses, and
 * compare only looks up that set. On deserialization the set is rebuilt from the factory's
 * repositories.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnection;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PersistedFirstComparator implements Comparator<BleCliqConnection>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a snapshot taken when the set is built, so selections made later are not reflected
     * until a new comparator is created or one is deserialized.
     */
    private transient Set<MacAddress> persisted;

    PersistedFirstComparator(UnmodifiableSelectionRepository<MacAddress, BlePd> blePdRepository,
                             UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeyContainerRepository){
        setSelectionRepositories(blePdRepository, bleKeyContainerRepository);
    }

    @Override
    public int compare(BleCliqConnection lhs, BleCliqConnection rhs) {
        // A null connection counts as not persisted. Example: lhs persisted and rhs not gives
        // first=1 and second=0, so compare returns -1 and lhs sorts first.
        int first = lhs != null && persisted.contains(lhs.getMacAddress()) ? 1 : 0;
        int second = rhs != null && persisted.contains(rhs.getMacAddress()) ? 1 : 0;

        if (first != 0 && second == 0 ){
            return -1;
        }
        if (first == 0 && second != 0 ){
            return 1;
        }
        // Both persisted or neither persisted returns 0, so no further ordering is imposed between
        // them.
        return 0;
    }

    /**
     * Builds the union of selected key container and PD MACs; a MAC present in both lists is
     * stored once because the set ignores duplicates.
     */
    private void setSelectionRepositories(UnmodifiableSelectionRepository<MacAddress, BlePd> blePdRepository,
                                          UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeyContainerRepository){
        List<BleKeyContainer> selectedBleKeyContainers = bleKeyContainerRepository.listSelected();
        persisted = new HashSet<>();
        for (BleKeyContainer container : selectedBleKeyContainers){
            persisted.add(container.getMacAddress());
        }

        List<BlePd> selectedBlePds =  blePdRepository.listSelected();
        for (BlePd pd : selectedBlePds){
            persisted.add(pd.getMacAddress());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // the transient set is rebuilt from the current selection repositories
        in.defaultReadObject();
        // defaultReadObject must consume the stream first; the repositories used here are the
        // factory's, not the ones given to the constructor.
        setSelectionRepositories(BlePdRepositoryFactory.getSelectionRepository(), BleKeyContainerRepositoryFactory.getSelectionRepository());
    }
}
