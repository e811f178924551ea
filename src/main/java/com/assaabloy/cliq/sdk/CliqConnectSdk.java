/*
 * Static entry point that sets up the SDK's shared singletons. The one-argument init builds a
 * default encrypted storage and passes it to init(Context, Storage), which prepares the tracker,
 * the cache and the BLE scanner, in that order. Each of the other init methods sets up one
 * feature. The key and PD managers receive the scanner singleton, and its methods throw
 * NotInitializedException until init has initialized it.
 */
package com.assaabloy.cliq.sdk;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpen;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivate;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpen;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionManager;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.datastorage.EncryptedStorage;
import com.assaabloy.stg.android.util.datastorage.SharedPreferencesStorage;
import com.assaabloy.stg.android.util.datastorage.Storage;

public final class CliqConnectSdk {

    private CliqConnectSdk() {
    }

    public static void init(Context context) throws Throwable {
        // The default cache is a shared-preferences file wrapped in EncryptedStorage under a fixed
        // key alias; any failure while building it propagates as the declared Throwable.
        init(context, new EncryptedStorage(new SharedPreferencesStorage(context, "cliq_sdk_cache"), context, "CliqConnectSdk.ENCRYPTION_KEY_ALIAS"));
    }

    public static void init(Context context, Storage cache) {
        Tracker.init(context, new CliqErrorFormatter());
        CliqCache.getInstance().init(cache);
        // Throws UnsupportedOperationException when the device has no BLE adapter or feature; by
        // then the tracker and cache are already initialized.
        BleCliqScanner.getInstance().init(context);
    }

    public static void initBleKeys(Context context) {
        BleCliqKeyConnectionManager.getInstance().init(context, BleCliqScanner.getInstance());
    }

    public static void initBlePds(Context context) {
        BleCliqPdConnectionManager.getInstance().init(context, BleCliqScanner.getInstance());
    }

    public static void initActivate(Context context, BleCliqKeyActivate.GlobalListener listener) {
        BleCliqKeyActivate.init(context, listener);
    }

    public static void initOnlineOpen(Context context, BleCliqKeyOnlineOpen.GlobalListener listener) {
        BleCliqKeyOnlineOpen.init(context, listener);
    }

    public static void initActivateWithOnlineOpen(Context context, BleCliqKeyActivateOnlineOpen.GlobalListener listener) {
        BleCliqKeyActivateOnlineOpen.init(context, listener);
    }

}
