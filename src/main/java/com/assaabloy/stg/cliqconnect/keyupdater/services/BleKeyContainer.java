/*
 * Mutable record for one BLE key, built around a BleIdentity that supplies its MAC address, name,
 * versions and signal data. It extends AbstractKeyContainer with a container id derived from that
 * MAC. Most accessors forward straight to the identity, while the container itself holds a
 * connection key (kConnect), an OAD flag and a pairing mode. setStatus accepts only states listed
 * in ALL_STATUSES. setAll copies another container's state onto this one, which lets the
 * repository keep a single instance per MAC, and equality looks only at the identity.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.BleIdentity;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BleKeyContainer extends AbstractKeyContainer {

    /**
     * The set of states setStatus accepts; passing any other State value makes Validate.isTrue
     * throw.
     */
    public static final Set<State> ALL_STATUSES = Collections.unmodifiableSet(EnumSet.of(
            State.ERROR,
            State.DISCONNECTED, State.AVAILABLE,
            State.CONNECTING, State.PAIRING, State.PAIRED, State.IDENTIFYING, State.IDENTIFIED,
            State.OAD_AVAILABLE, State.OAD_CONNECTING, State.OAD_UPGRADING
    ));

    private final BleIdentity bleIdentity;
    /**
     * Null until set; hasKConnect reports whether a key is present.
     */
    private CliqAesKey kConnect;
    private boolean oadMode;
    private BleCliqPairingMode pairingMode;

    BleKeyContainer(final BleIdentity bleIdentity) {
        // Defaults are OAD mode off and PERIPHERAL_INIT pairing.
        this(bleIdentity, false, BleCliqPairingMode.PERIPHERAL_INIT);
    }

    BleKeyContainer(final BleIdentity bleIdentity, final boolean oadMode, final BleCliqPairingMode pairingMode) {
        // The id is derived from the identity's MAC address, so bleIdentity must be non-null by
        // this point.
        super(KeyContainerId.forBleKey(bleIdentity.getMacAddress()));
        this.bleIdentity = bleIdentity;
        this.oadMode = oadMode;
        this.pairingMode = pairingMode;
    }

    @Override
    public String getName() {
        // The display name is the marking, which prefers the CLIQ key's marking whenever a key is
        // attached.
        return getMarking();
    }

    @Override
    public void setStatus(final State status) {
        // Validate.isTrue throws IllegalArgumentException for a state outside ALL_STATUSES, and
        // the current status stays unchanged.
        Validate.isTrue(ALL_STATUSES.contains(status));
        this.status = status;
    }

    public boolean isOadMode() {
        return oadMode;
    }
    
    public BleCliqPairingMode getPairingMode() {
		return pairingMode;
	}

    public void setOadMode(final boolean oadMode) {
        this.oadMode = oadMode;
    }
    
    public void setPairingMode(final BleCliqPairingMode pairingMode) {
		this.pairingMode = pairingMode;
	}

    public void setBleName(final String name) {
       bleIdentity.setBleName(name);
    }

    public String getMarking() {
        // Example: while a CLIQ key is attached its marking is returned; once the key is cleared,
        // the identity's own marking is returned instead.
        return hasCliqKey() ? getCliqKey().getMarking(): bleIdentity.getMarking();
    }

    public void  setBleFirmwareVersion(final Version bleFirmwareVersion) {
        bleIdentity.setBleFirmwareVersion(bleFirmwareVersion);
    }

    public void setBleSoftwareVersion(String bleSoftwareVersion) {
        bleIdentity.setBleSoftwareVersion(bleSoftwareVersion);
    }

    public void  setBleHardwareVersion(final Version bleHardwareVersion) {
        bleIdentity.setBleHardwareVersion(bleHardwareVersion);
    }

    public void setRssi(final int rssi) {
        bleIdentity.setRssi(rssi);
    }

    public void setOutOfRange() {
        bleIdentity.setOutOfRange();
    }

    public boolean hasKConnect() {
        return kConnect != null;
    }
    
    public CliqAesKey getKConnect() {
        return kConnect;
    }

    public void setKConnect(final CliqAesKey kConnect) {
        this.kConnect = kConnect;
    }

    /**
     * Copies another container's state onto this one; the identity object itself is kept, and only
     * its fields are overwritten.
     */
    public void setAll(final BleKeyContainer key) {
        // Copying a container onto itself would change nothing, so the method returns before
        // taking the lock.
        if (this == key) {
            return;
        }

        // Holding this instance's monitor stops two setAll calls on the same target from
        // interleaving their field copies.
        synchronized (this) {
            final BleIdentity newIdentity = key.getBleIdentity();
            // The software version and the OAD flag are not copied, so the target keeps its own
            // values for those.
            setPairingMode(key.getPairingMode());
            setBleName(newIdentity.getBleName());
            setBleFirmwareVersion(newIdentity.getBleFirmwareVersion());
            setBleHardwareVersion(newIdentity.getBleHardwareVersion());
            setRssi(newIdentity.getRssi());
            setCliqKey(key.getCliqKey());
            setKConnect(key.getKConnect());
            // The copied state goes through setStatus, so it is checked against ALL_STATUSES
            // again.
            setStatus(key.getStatus());
            setLastObserved(key.getLastObserved());
        }
    }

    public String getBleName() {
        return bleIdentity.getBleName();
    }

    public MacAddress getMacAddress() {
        return bleIdentity.getMacAddress();
    }

    public String getBleSoftwareVersion() {
        return bleIdentity.getBleSoftwareVersion();
    }

    public Version getBleFirmwareVersion() {
        return bleIdentity.getBleFirmwareVersion();
    }

    public Version getBleHardwareVersion() {
        return bleIdentity.getBleHardwareVersion();
    }

    public int getRssi() {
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
    
    public final boolean hasBleSoftwareVersion() {
        return getBleSoftwareVersion() != null;
    }
    
    public final boolean hasBleFirmwareVersion() {
        return getBleFirmwareVersion() != null;
    }
    
    public final boolean hasBleHardwareVersion() {
        return getBleHardwareVersion() != null;
    }

    /**
     * Only bleIdentity is compared, through its own equals; status, CLIQ key, kConnect, OAD flag
     * and pairing mode are ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BleKeyContainer that = (BleKeyContainer) o;
        return Objects.equals(bleIdentity, that.bleIdentity);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Objects.hash(bleIdentity);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("bleIdentity", getBleIdentity())
                .append("cliqKey", getCliqKey())
                .append("status", getStatus())
                .append("lastObserved", getLastObserved())
                .append("oadMode", oadMode)
                .append("pairingMode", pairingMode)
                .build();
    }

    /**
     * Package-private, so code in this package can reach the shared identity object directly.
     */
    BleIdentity getBleIdentity() {
        return bleIdentity;
    }
}
