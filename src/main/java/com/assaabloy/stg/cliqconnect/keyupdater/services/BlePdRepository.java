/*
 * Keeps the known BLE PDs in memory, keyed by MAC address, plus a separate selection stored in a
 * string database that maps each MAC's text form to its BLE name. On construction the stored
 * selection is read back and each entry becomes a PD in the map, so selected PDs exist again after
 * a restart. Removing a PD also drops it from the selection, but selecting a PD does not add it to
 * the map.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.BleIdentity;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.Database;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBlePdDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

public class BlePdRepository implements
        ModifiableRepository<MacAddress, BlePd>,
        ModifiableSelectionRepository<MacAddress, BlePd> {

    private static final String TAG = "BlePdRepository";
    private final Logger logger = new Logger(this, TAG);
    /**
     * Concurrent map, so looking up a null MAC throws NullPointerException instead of returning
     * null or false.
     */
    private final Map<MacAddress, BlePd> allPds = new ConcurrentHashMap<>();
    /**
     * Selection store whose keys are MacAddress.toString() values, so every selection call
     * converts the MAC the same way.
     */
    private final Database<String, String> selectedBlePdDatabase;

    BlePdRepository(Database<String, String> selectedBlePdDatabase) {
        this.selectedBlePdDatabase = selectedBlePdDatabase;
        // Runs last, after the database field is set, because it reads from that database and
        // fills allPds through add.
        initSelected();
    }

    BlePdRepository() {
        this(new SelectedBlePdDatabase());
    }

    @Override
    public List<BlePd> listAll() {
        // Copies the values into a snapshot, so later adds or removes do not show up in a list
        // already returned.
        return Collections.unmodifiableList(new ArrayList<>(allPds.values()));
    }

    @Override
    public boolean contains(MacAddress macAddress) {
        return allPds.containsKey(macAddress);
    }

    @Override
    public BlePd nullSafeGet(MacAddress macAddress) {
        final BlePd result = get(macAddress);
        if (result == null) {
            throw new IllegalStateException(
                    String.format("Ble PD %s was not found in the repository.", macAddress));
        }
        return result;
    }

    @Override
    public BlePd get(MacAddress macAddress) {
        return allPds.get(macAddress);
    }

    /**
     * Adds blePd to internal storage
     */
    @Override
    public void add(BlePd blePd) {
        logger.debug(String.format("add(pd=[%s])", blePd));
        // Commons Lang throws IllegalArgumentException when a PD with the same MAC is already
        // stored. To replace a PD, call remove first.
        Validate.isTrue(!allPds.containsKey(blePd.getMacAddress()));
        allPds.put(blePd.getMacAddress(), blePd);
    }

    /**
     * Removes the PD from internal storage and from the selection
     */
    @Override
    public void remove(MacAddress macAddress) {
        logger.debug(String.format("remove(macAddress=[%s])", macAddress));
        allPds.remove(macAddress);
        selectedBlePdDatabase.remove(macAddress.toString());
    }

    @Override
    public List<BlePd> listSelected() {
        logger.debug("listSelected()");
        final List<BlePd> selected = new ArrayList<>();
        // Walks the stored PDs, not the database, so a MAC that is selected but was never added is
        // left out of the result.
        for (BlePd blePd : allPds.values()) {
            if (selectedBlePdDatabase.contains(blePd.getMacAddress().toString())) {
                selected.add(blePd);
            }
        }
        return selected;
    }

    @Override
    public BlePd getSelected(MacAddress macAddress) {
        // A selected MAC whose PD is not in the map still yields null here, because get finds
        // nothing.
        return containsSelected(macAddress) ? get(macAddress) : null;
    }

    @Override
    public BlePd nullSafeGetSelected(MacAddress macAddress) {
        final BlePd selectedBlePd = getSelected(macAddress);
        if (selectedBlePd == null) {
            throw new IllegalStateException(
                    String.format("PD %s was not selected in the repository.", macAddress));
        }
        return selectedBlePd;
    }

    @Override
    public boolean containsSelected(MacAddress macAddress) {
        return selectedBlePdDatabase.contains(macAddress.toString());
    }

    @Override
    public boolean isEmptySelection() {
        // Counts database entries, which can differ from the size of listSelected when a selection
        // has no stored PD.
        return selectedBlePdDatabase.size() == 0;
    }

    @Override
    public void addSelected(BlePd blePd) {
        logger.debug(String.format("addSelected(blePd=[%s])", blePd));
        // Stores the BLE name as the value so initSelected can rebuild the identity later.
        selectedBlePdDatabase.put(blePd.getMacAddress().toString(), blePd.getBleName());
    }

    @Override
    public void removeSelected(MacAddress macAddress) {
        logger.debug(String.format("removeSelected(id=[%s])", macAddress));
        selectedBlePdDatabase.remove(macAddress.toString());
    }

    // Restores the persisted selected PDs into the repository.
    private void initSelected() {
        logger.debug("initSelected()");
        final Map<String, String> selectedBlePds = selectedBlePdDatabase.list();
        for (Map.Entry<String, String> entry : selectedBlePds.entrySet()) {
            // Rebuilds each PD only from the stored MAC text and BLE name, with 128 as the
            // identity's third value.
            final BleIdentity blePdId = new BleIdentity(new MacAddress(entry.getKey()),
                    entry.getValue(), 128);
            add(new BlePd(blePdId));
        }
    }
}
