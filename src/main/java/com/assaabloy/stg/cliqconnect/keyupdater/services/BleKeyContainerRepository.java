/*
 * Keeps every known BLE key container in an in-memory map keyed by MAC address. A separate
 * selection is kept in a database keyed by the MAC's string form. A key can sit in memory without
 * being selected. Selection lookups check the database and then fetch the container from memory,
 * so a selected MAC with no in-memory container gives null from getSelected. On construction,
 * persisted selections are rebuilt into containers and added, so selected keys are in memory from
 * the start. add merges into an existing container for the same MAC instead of replacing it.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.BleIdentity;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.Database;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.PersistedBleKey;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBleKeyDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleKeyContainerRepository implements ModifiableRepository<MacAddress, BleKeyContainer>, ModifiableSelectionRepository<MacAddress, BleKeyContainer> {

    private static final String TAG = "BleKeyContainerReposito";

    private final Logger logger = new Logger(this, TAG);
    /**
     * A concurrent map, so reads and iteration need no lock; inserting a new entry is also guarded
     * in add.
     */
    private final Map<MacAddress, BleKeyContainer> allKeys = new ConcurrentHashMap<>();

    private final Database<String, PersistedBleKey> selectedBleKeyDatabase;

    /**
     * initSelected runs inside the constructor, so the database must already be usable when the
     * repository is built.
     */
    BleKeyContainerRepository(final Database<String, PersistedBleKey> selectedBleKeyDatabase) {
        this.selectedBleKeyDatabase = selectedBleKeyDatabase;
        initSelected();
    }

    BleKeyContainerRepository() {
        this(new SelectedBleKeyDatabase());
    }

    @Override
    public List<BleKeyContainer> listAll() {
        // Returns a read-only snapshot; later adds and removes do not change a list the caller
        // already holds.
        return Collections.unmodifiableList(new ArrayList<>(allKeys.values()));
    }

    @Override
    public List<BleKeyContainer> listSelected() {
        logger.verbose("listSelected()");
        // The result follows the map's iteration order and is a fresh list that the caller owns.
        final List<BleKeyContainer> selectedLocks = new ArrayList<>();
        for (final BleKeyContainer key : allKeys.values()) {
            // Each container costs one database lookup by MAC string, so the work grows with the
            // number of in-memory keys.
            if (selectedBleKeyDatabase.contains(key.getMacAddress().toString())) {
                selectedLocks.add(key);
            }
        }
        return selectedLocks;
    }

    @Override
    public boolean contains(final MacAddress id) {
        return allKeys.containsKey(id);
    }

    @Override
    public boolean containsSelected(final MacAddress id) {
        return selectedBleKeyDatabase.contains(id.toString());
    }

    @Override
    public boolean isEmptySelection() {
        // Counts persisted selections, which can include MACs added through addSelected but never
        // added to memory.
        return selectedBleKeyDatabase.size() == 0;
    }

    @Override
    public BleKeyContainer get(final MacAddress id) {
        return allKeys.get(id);
    }

    @Override
    public BleKeyContainer getSelected(final MacAddress id) {
        // Null when the MAC is not selected, or when it is selected but has no entry in the
        // in-memory map.
        return containsSelected(id) ? get(id) : null;
    }

    @Override
    public BleKeyContainer nullSafeGet(final MacAddress id) {
        final BleKeyContainer key = get(id);
        if (key == null) {
            // Turns a missing entry into an IllegalStateException that names the MAC.
            throw new IllegalStateException(String.format("Key %s was not found in the repository.", id));
        }
        return key;
    }

    @Override
    public BleKeyContainer nullSafeGetSelected(final MacAddress id) {
        final BleKeyContainer key = getSelected(id);
        if (key == null) {
            throw new IllegalStateException(String.format("Key %s was not selected in the repository.", id));
        }
        return key;
    }

    @Override
    public void add(final BleKeyContainer key) {
        logger.debug(String.format("add(key=[%s])", key));
        final MacAddress macAddress = key.getMacAddress();
        // Double-checked insertion: an unlocked read, then a second read under the allKeys lock,
        // so two threads adding the same new MAC cannot both put; the losing thread falls through
        // and merges.
        BleKeyContainer existingKey = allKeys.get(macAddress);
        if (existingKey == null) {
            synchronized (allKeys) {
                existingKey = allKeys.get(macAddress);
                if (existingKey == null) {
                    // The caller's instance becomes the stored one, and later adds for this MAC
                    // update it in place.
                    allKeys.put(macAddress, key);
                    return;
                }
            }
        }
        // Example: adding a container with RSSI -60 for a MAC already stored copies -60 and the
        // other fields into the existing object, so references held elsewhere see the change.
        existingKey.setAll(key);
    }

    @Override
    public void remove(final MacAddress id) {
        logger.debug(String.format("remove(macAddress=[%s])", id));
        // Drops both the in-memory entry and any persisted selection for this MAC.
        allKeys.remove(id);
        selectedBleKeyDatabase.remove(id.toString());
    }

    @Override
    public void addSelected(final BleKeyContainer key) {
        logger.debug(String.format("addSelected(bleKey=[%s])", key));
        // Persists the selection without touching the in-memory map; a key selected this way but
        // never added is not returned by getSelected.
        selectedBleKeyDatabase.put(key.getMacAddress().toString(), new PersistedBleKey(key));
    }

    @Override
    public void removeSelected(final MacAddress id) {
        logger.debug(String.format("removeSelected(macAddress=[%s])", id));
        // Only clears the selection; the container stays in memory and still shows up in listAll.
        selectedBleKeyDatabase.remove(id.toString());
    }

    private void initSelected() {
        logger.debug("initSelected()");
        final Map<String, PersistedBleKey> selected = selectedBleKeyDatabase.list();
        for (final Map.Entry<String, PersistedBleKey> entry : selected.entrySet()) {
            final PersistedBleKey persisted = entry.getValue();
            // Only the MAC, name, pairing mode and kConnect come from storage; every other field
            // keeps the value the constructors give it.
            final BleIdentity bleIdentity = new BleIdentity(new MacAddress(entry.getKey()), persisted.getName(), 128);
            final BleKeyContainer key = new BleKeyContainer(bleIdentity);
            key.setPairingMode(persisted.getPairingMode());
            final CliqAesKey persistedKConnect = persisted.getKConnect();
            if (persistedKConnect != null) {
                // The key is rebuilt from its raw bytes, so the container gets a new CliqAesKey
                // instance rather than the persisted object.
                final ImmutableByteArray immutable = new ImmutableByteArray(persistedKConnect.toBytes());
                key.setKConnect(new CliqAesKey(immutable));
            }
            // Goes through add, so the usual merge rule applies if a container for that MAC is
            // already present.
            add(key);
        }
    }

}
