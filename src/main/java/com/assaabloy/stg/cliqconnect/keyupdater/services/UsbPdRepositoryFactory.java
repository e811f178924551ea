/*
 * Lazily creates one UsbPdRepository and returns it as a public read-only view or as a
 * package-private modifiable view, so only this package can add or remove USB PDs. The test hooks
 * replace or clear the instance outside the synchronized getter.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;

/**
 * Entry point for obtaining all {@link UsbPdRepository} implementation facets.
 */
public final class UsbPdRepositoryFactory {

    private static UsbPdRepository instance;

    private UsbPdRepositoryFactory() {
    }

    public static UnmodifiableRepository<String, UsbPd> getRepository() {
        return getInstance();
    }

    static ModifiableRepository<String, UsbPd> getModifiableRepository() {
        return getInstance();
    }

    public synchronized static UsbPdRepository getInstance() {
        if (instance == null) {
            instance = new UsbPdRepository();
        }
        return instance;
    }

    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        public static void setInstance(UsbPdRepository instance) {
            UsbPdRepositoryFactory.instance = instance;
        }

        public static void resetInstance() {
            // The repository lives only in memory, so resetting discards every stored USB PD.
            instance = null;
        }
    }
}
