/*
 * Hands out one lazily created BlePdRepository under several interface views. The public views are
 * read-only, for the repository and its selection. The modifiable views are package-private, so
 * only this package can change PDs or the selection. Every getter returns the same instance.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;

/**
 * Entry point for obtaining all {@link BlePdRepository} implementation facets.
 */
public final class BlePdRepositoryFactory {

    private static BlePdRepository instance;

    private BlePdRepositoryFactory() {
    }

    public static UnmodifiableRepository<MacAddress, BlePd> getRepository() {
        return getInstance();
    }

    static ModifiableRepository<MacAddress, BlePd> getModifiableRepository() {
        return getInstance();
    }

    static ModifiableSelectionRepository<MacAddress, BlePd> getModifiableSelectionRepository() {
        return getInstance();
    }

    public static UnmodifiableSelectionRepository<MacAddress, BlePd> getSelectionRepository() {
        return getInstance();
    }

    /**
     * Synchronized so two threads cannot each create a repository, which would load the stored
     * selection twice into separate maps.
     */
    public synchronized static BlePdRepository getInstance() {
        if (instance == null) {
            instance = new BlePdRepository();
        }
        return instance;
    }

    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        public static void setInstance(BlePdRepository instance) {
            BlePdRepositoryFactory.instance = instance;
        }

        public static void resetInstance() {
            // The next getInstance call builds a fresh repository, which reads the selection
            // database again.
            instance = null;
        }
    }
}
