/*
 * Immutable set of three values, taken either from a live BleKeyContainer or rebuilt from stored
 * bytes. kConnect may be null.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.database;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;

/**
 * What is kept of a selected BLE key across starts: its BLE name, pairing mode and legacy kConnect.
 */
public class PersistedBleKey {

    private final String name;
    private final BleCliqPairingMode pairingMode;
    private final CliqAesKey kConnect;

    public PersistedBleKey(BleKeyContainer key) {
        // Reads the three getters once, so later reassignments inside the container do not show up
        // here.
        this(key.getBleName(), key.getPairingMode(), key.getKConnect());
    }

    /**
     * Package-private so the database can rebuild a key from stored bytes. A null kConnect means
     * there is no stored kConnect.
     */
    PersistedBleKey(String name, BleCliqPairingMode pairingMode, CliqAesKey kConnect) {
        this.name = name;
        this.pairingMode = pairingMode;
        this.kConnect = kConnect;
    }

    public String getName() {
        return name;
    }

    public BleCliqPairingMode getPairingMode() {
        return pairingMode;
    }

    public CliqAesKey getKConnect() {
        return kConnect;
    }
}
