/*
 * Stores selected BLE keys by MAC address string in two SharedPreferences files. The main file
 * holds the name and pairing mode as a small binary record. The second file holds the kConnect
 * bytes behind an EncryptedStorage wrapper. contains and size look only at the main file. put
 * writes or clears the kConnect, remove deletes from both files, and list decodes every record and
 * then adds its kConnect, if one exists.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.database;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.stg.android.util.datastorage.EncryptedStorage;
import com.assaabloy.stg.android.util.datastorage.ExtendedStorage;
import com.assaabloy.stg.android.util.datastorage.SharedPreferencesStorage;
import com.assaabloy.stg.android.util.datastorage.Storage;
import com.assaabloy.stg.android.util.datastorage.StorageException;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The selected BLE keys by MAC address string, kept in shared preferences; a kConnect is encrypted.
 */
public class SelectedBleKeyDatabase implements Database<String, PersistedBleKey> {

    private static final String PREFERENCES_NAME = "selected_ble_key_database";
    private static final String KCONNECT_PREFERENCES_NAME = "selected_ble_key_database_kconnect";
    private static final String KCONNECT_KEY_ALIAS = "SelectedBleKeyDatabase.KConnect";

    /**
     * Kept so that the encrypted storage can be built later, on first use.
     */
    private final Context context;
    private final ExtendedStorage storage;
    /**
     * Raw view of the kConnect file. It checks whether a kConnect exists and deletes entries
     * without building the encrypted wrapper.
     */
    private final Storage kConnectPreferences;
    // Built on first use, so no key store is touched while no kConnect is stored.
    private Storage kConnectStorage;

    public SelectedBleKeyDatabase() {
        context = ContextProvider.getApplicationContext();
        storage = new ExtendedStorage(new SharedPreferencesStorage(context, PREFERENCES_NAME));
        kConnectPreferences = new SharedPreferencesStorage(context, KCONNECT_PREFERENCES_NAME);
    }

    @Override
    public boolean contains(String macAddress) {
        // Only the main file counts, so a leftover kConnect entry without a record does not make
        // the address present.
        return storage.getKeys().contains(macAddress);
    }

    @Override
    public Map<String, PersistedBleKey> list() {
        final Map<String, PersistedBleKey> result = new HashMap<>();
        // One corrupt record makes load throw StorageException, and list then returns no map at
        // all.
        for (final String macAddress : storage.getKeys()) {
            result.put(macAddress, load(macAddress));
        }
        return result;
    }

    @Override
    public void remove(String macAddress) {
        storage.delete(macAddress);
        // Deleting from both files leaves no encrypted kConnect behind once the record is gone.
        kConnectPreferences.delete(macAddress);
    }

    @Override
    public int size() {
        return storage.getKeys().size();
    }

    @Override
    public void put(String macAddress, PersistedBleKey key) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The record is writeUTF name (a 2-byte length, then modified UTF-8) followed by a 4-byte
        // int for the pairing mode; for example, name "AB" gives 2+2+4 = 8 bytes. load must read
        // in this same order.
        try (DataOutputStream data = new DataOutputStream(outputStream)) {
            data.writeUTF(key.getName());
            data.writeInt(key.getPairingMode().toInt());
        } catch (IOException e) {
            // The in-memory stream's checked IOException is wrapped in StorageException, so put
            // declares no checked exception.
            throw new StorageException("Could not store key.", e);
        }
        storage.store(macAddress, outputStream.toByteArray());
        // A null kConnect deletes any earlier value so that load cannot return a stale one; this
        // branch never builds the encrypted storage.
        if (key.getKConnect() == null) {
            kConnectPreferences.delete(macAddress);
        } else {
            getKConnectStorage().store(macAddress, key.getKConnect().toBytes());
        }
    }

    /**
     * Overwrites the key only when one is already stored under the MAC address.
     */
    public void putIfExists(String macAddress, PersistedBleKey key) {
        // Stops an update for a key that was already removed from adding that key back.
        if (contains(macAddress)) {
            put(macAddress, key);
        }
    }

    private PersistedBleKey load(String macAddress) {
        // Fields are read in the order put wrote them. A record that is too short raises
        // EOFException, which is an IOException and ends up as StorageException.
        final byte[] bytes = storage.load(macAddress);
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes))) {
            final String name = data.readUTF();
            // The pairing mode is stored as an int through toInt and mapped back through fromInt.
            final BleCliqPairingMode pairingMode = BleCliqPairingMode.fromInt(data.readInt());
            return new PersistedBleKey(name, pairingMode, loadKConnect(macAddress));
        } catch (IOException e) {
            throw new StorageException("Could not load key.", e);
        }
    }

    private CliqAesKey loadKConnect(String macAddress) {
        // Checking the raw file first means the encrypted storage is never built for a key that
        // has no kConnect.
        if (kConnectPreferences.load(macAddress) == null) {
            return null;
        }
        final byte[] bytes = getKConnectStorage().load(macAddress);
        // A null result from the encrypted load gives a null kConnect instead of an error.
        return bytes == null ? null : CliqAesKey.fromBytes(bytes);
    }

    /**
     * Synchronized so that concurrent first calls build only one EncryptedStorage.
     */
    private synchronized Storage getKConnectStorage() {
        if (kConnectStorage == null) {
            kConnectStorage = new EncryptedStorage(kConnectPreferences, context, KCONNECT_KEY_ALIAS);
        }
        return kConnectStorage;
    }
}
