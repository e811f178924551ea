/*
 * Process-wide singleton that forwards lookups to a connection store created by init and shut down
 * by deinit. Every lookup throws NotInitializedException before init or after deinit.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.core.NotInitializedException;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Predicate;

public class BleCliqKeyConnectionManager {

    private static final BleCliqKeyConnectionManager INSTANCE = new BleCliqKeyConnectionManager();

    /**
     * Volatile, so lookups on other threads see the store that is set or cleared under the lock.
     */
    private volatile BleCliqKeyConnectionStore impl;

    private BleCliqKeyConnectionManager() {
    }

    public static BleCliqKeyConnectionManager getInstance() {
        return INSTANCE;
    }

    private BleCliqKeyConnectionStore requireImpl() {
        // Read once into a local, so the null check and the return use the same value even if
        // deinit runs concurrently.
        BleCliqKeyConnectionStore impl = this.impl;
        if (impl == null) {
            throw new NotInitializedException("BleCliqKeyConnectionMan");
        }
        return impl;
    }

    public void deinit() {
        synchronized (this) {
            BleCliqKeyConnectionStore impl = this.impl;
            if (impl != null) {
                impl.shutdown();
                this.impl = null;
            }
        }
    }

    public BleCliqKeyConnection get(MacAddress macAddress) {
        return requireImpl().getConnection(macAddress);
    }

    public BleCliqKeyConnectionList getKnown() {
        return requireImpl().getConnectionList();
    }

    public void init(Context context, BleCliqScanner scanner) {
        synchronized (this) {
            // A second init while a store exists keeps that store and ignores the new arguments.
            if (this.impl == null) {
                this.impl = new BleCliqKeyConnectionStore(context, scanner);
            }
        }
    }

    public BleCliqKeyConnectionList getKnown(Predicate<BleCliqKeyConnection> filter) {
        return requireImpl().getFilteredConnectionList(filter);
    }
}
