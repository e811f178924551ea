/*
 * Maps each selected PD's MAC address string to its BLE name in one SharedPreferences file through
 * ExtendedStorage's string methods. Each method makes a single pass onto that storage. contains,
 * size and list all come from its current key set, so they reflect the latest put and remove.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.database;

import com.assaabloy.stg.android.util.datastorage.ExtendedStorage;
import com.assaabloy.stg.android.util.datastorage.SharedPreferencesStorage;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The selected BLE PDs, as MAC address string to BLE name, kept in shared preferences.
 */
public class SelectedBlePdDatabase implements Database<String, String> {

    private static final String PREFERENCES_NAME = "selected_ble_pd_database";

    private final ExtendedStorage storage;

    public SelectedBlePdDatabase() {
        storage = new ExtendedStorage(new SharedPreferencesStorage(ContextProvider.getApplicationContext(), PREFERENCES_NAME));
    }

    @Override
    public boolean contains(String macAddress) {
        // Fetches the whole key set on every call; no cache is held.
        return storage.getKeys().contains(macAddress);
    }

    @Override
    public Map<String, String> list() {
        final Map<String, String> result = new HashMap<>();
        for (final String macAddress : storage.getKeys()) {
            // Names are read one key at a time after the key set has been taken.
            result.put(macAddress, storage.loadString(macAddress));
        }
        return result;
    }

    @Override
    public void remove(String macAddress) {
        storage.delete(macAddress);
    }

    @Override
    public int size() {
        return storage.getKeys().size();
    }

    @Override
    public void put(String macAddress, String bleName) {
        // The address string is not checked; whatever is passed in becomes the key that contains
        // and list report.
        storage.storeString(macAddress, bleName);
    }
}
