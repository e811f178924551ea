/*
 * Keeps USB PDs in a concurrent in-memory map keyed by serial number, with no persistence, so each
 * new repository starts empty.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

public class UsbPdRepository implements ModifiableRepository<String, UsbPd> {

    private static final String TAG = "UsbPdRepository";
    private final Logger logger = new Logger(this, TAG);
    private final Map<String, UsbPd> allPds = new ConcurrentHashMap<>();

    @Override
    public List<UsbPd> listAll() {
        logger.verbose("listAll()");
        // Returns a copy wrapped read-only, so callers cannot change the map through it and later
        // changes do not appear in it.
        return Collections.unmodifiableList(new ArrayList<>(allPds.values()));
    }

    @Override
    public boolean contains(String serialNumber) {
        return allPds.containsKey(serialNumber);
    }

    @Override
    public UsbPd get(String serialNumber) {
        // Returns null for an unknown serial. A null serial throws NullPointerException, because
        // the map is a ConcurrentHashMap.
        return allPds.get(serialNumber);
    }

    @Override
    public UsbPd nullSafeGet(String serialNumber) {
        final UsbPd result = allPds.get(serialNumber);
        if (result == null) {
            throw new IllegalStateException(
                    String.format("USB PD %s was not found in the repository.", serialNumber));
        }
        return result;
    }

    @Override
    public void add(UsbPd usbPd) {
        logger.debug(String.format("add(usbPd=[%s])", usbPd));
        // A second PD with the same serial fails with IllegalArgumentException instead of
        // replacing the first.
        Validate.isTrue(!allPds.containsKey(usbPd.getSerialNumber()));
        allPds.put(usbPd.getSerialNumber(), usbPd);
    }

    @Override
    public void remove(String serialNumber) {
        logger.debug(String.format("remove(serialNumber=[%s])", serialNumber));
        // Removing an unknown serial does nothing.
        allPds.remove(serialNumber);
    }
}
