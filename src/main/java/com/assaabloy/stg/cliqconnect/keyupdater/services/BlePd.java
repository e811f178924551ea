/*
 * Key container for a BLE device whose id comes from the identity's MAC address through
 * KeyContainerId.forBlePd. Its allowed states are a smaller set than BleKeyContainer's, with no
 * pairing or OAD states. Most members forward to the wrapped BleIdentity, and going out of range
 * also clears the attached CLIQ key.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.BleIdentity;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class BlePd extends AbstractKeyContainer {

    /**
     * setStatus rejects any state outside this set; for example, PAIRING is accepted by
     * BleKeyContainer but throws here.
     */
    public static final Set<State> ALL_STATUSES = Collections.unmodifiableSet(EnumSet.of(
                State.ERROR,
                State.DISCONNECTED, State.AVAILABLE,
                State.CONNECTING, State.IDENTIFYING, State.IDENTIFIED
        ));

    private final BleIdentity bleIdentity;

    BlePd(final BleIdentity pdId) {
        super(KeyContainerId.forBlePd(pdId.getMacAddress()));

        bleIdentity = pdId;
    }

    @Override
    public String getName() {
        return getMarking();
    }

    @Override
    public void setStatus(final State status) {
        // Throws IllegalArgumentException for a state outside ALL_STATUSES, and the current status
        // stays unchanged.
        Validate.isTrue(ALL_STATUSES.contains(status));
        this.status = status;
    }

    String getBleName() {
        return bleIdentity.getBleName();
    }

    public String getMarking() {
        // Unlike BleKeyContainer, the marking always comes from the identity, even when a CLIQ key
        // is attached.
        return bleIdentity.getMarking();
    }

    public MacAddress getMacAddress() {
        return bleIdentity.getMacAddress();
    }

    public Version getBleFirmwareVersion() {
        return bleIdentity.getBleFirmwareVersion();
    }

    public Version getBleHardwareVersion() {
        return bleIdentity.getBleHardwareVersion();
    }

    public Integer getRssi() {
        return bleIdentity.getRssi();
    }

    public Boolean isOutOfRange() {
        return bleIdentity.isOutOfRange();
    }

    public Double getSignalStrength() {
        return bleIdentity.getSignalStrength();
    }

    public Integer getSignalLevel() {
        return bleIdentity.getSignalLevel();
    }

    public void setOutOfRange() {
        bleIdentity.setOutOfRange();
        // Going out of range also detaches the CLIQ key; the PD's marking stays, and the key is read
        // again when the PD next connects.
        setCliqKey(null);
    }

    public void setBleFirmwareVersion(final Version version) {
        bleIdentity.setBleFirmwareVersion(version);
    }

    /**
     * Package-private, so only code in this package can update the RSSI, and the value is written
     * to the identity.
     */
    void setRssi(final int rssi) {
        bleIdentity.setRssi(rssi);
    }
}
