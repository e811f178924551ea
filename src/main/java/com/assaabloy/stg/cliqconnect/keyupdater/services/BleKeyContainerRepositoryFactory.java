/*
 * Lazily creates one shared BleKeyContainerRepository and hands it out under narrower interfaces:
 * read-only views publicly, modifiable views only within the package. getInstance is synchronized,
 * so concurrent first calls build a single repository. A nested holder lets tests replace or clear
 * the shared instance.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;

public final class BleKeyContainerRepositoryFactory {

    private static BleKeyContainerRepository instance;

    private BleKeyContainerRepositoryFactory() {
    }

    public static UnmodifiableRepository<MacAddress, BleKeyContainer> getRepository() {
        return getInstance();
    }

    public static UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> getSelectionRepository() {
        return getInstance();
    }

    static ModifiableSelectionRepository<MacAddress, BleKeyContainer> getModifiableSelectionRepository() {
        return getInstance();
    }

    static ModifiableRepository<MacAddress, BleKeyContainer> getModifiableRepository() {
        return getInstance();
    }

    /**
     * The first call builds the repository, whose constructor loads persisted selections from the
     * database.
     */
    public static synchronized BleKeyContainerRepository getInstance() {
        if (instance == null) {
            instance = new BleKeyContainerRepository();
        }
        return instance;
    }

    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        public static void setInstance(final BleKeyContainerRepository instance) {
            // Written without the factory's lock, so this must not run while other threads call
            // getInstance.
            BleKeyContainerRepositoryFactory.instance = instance;
        }

        /**
         * After a reset, the next getInstance call builds a fresh repository.
         */
        public static void resetInstance() {
            BleKeyContainerRepositoryFactory.instance = null;
        }

    }

}
