package com.assaabloy.cliq.sdk.ble.pd;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.core.NotInitializedException;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Predicate;

/**
 * Process-wide singleton; every lookup throws NotInitializedException before init and after
 * deinit.
 */
public class BleCliqPdConnectionManager {

    private static final BleCliqPdConnectionManager INSTANCE = new BleCliqPdConnectionManager();

    private BleCliqPdConnectionManager() {
        // singleton
    }

    /**
     * Volatile so readers outside the lock see init and deinit; null means not initialized.
     */
    private volatile BleCliqPdConnectionStore store;

    private BleCliqPdConnectionStore getStore() {
        // Read once into a local so a concurrent deinit cannot clear it between the check and the
        // return.
        BleCliqPdConnectionStore store = this.store;
        if (store == null) {
            throw new NotInitializedException("BleCliqPdConnectionMana");
        }
        return store;
    }

    public static BleCliqPdConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shuts the store down before dropping it; calling this twice or before init does nothing.
     */
    public void deinit() {
        synchronized (this) {
            BleCliqPdConnectionStore store = this.store;
            if (store != null) {
                store.shutdown();
                this.store = null;
            }
        }
    }

    /**
     * Get a connection by its address.
     *
     * @param address The address of the connection to retrieve
     * @return The connection for that address
     */
    public BleCliqPdConnection get(MacAddress address) {
        return getStore().getConnection(address);
    }

    /**
     * Get all known PD connections.
     */
    public BleCliqPdConnectionList getKnown() {
        return getStore().getConnectionList();
    }

    /**
     * A second init is ignored, even with another context or scanner; call deinit first to replace
     * the store.
     */
    public void init(Context context, BleCliqScanner scanner) {
        synchronized (this) {
            if (store == null) {
                store = new BleCliqPdConnectionStore(context, scanner);
            }
        }
    }

    /**
     * Get a list of known PDs, but filtered by the specified predicate.
     * @param predicate The predicate to use when filtering
     * @return The known PDs matching the predicate.
     */
    public BleCliqPdConnectionList getKnown(Predicate<BleCliqPdConnection> predicate) {
        return getStore().getFilteredConnections(predicate);
    }
}
