package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqPd;
import com.assaabloy.cliq.sdk.usb.model.UsbCliqDevice;
import com.assaabloy.stg.android.util.Version;

/**
 * A programming device described by its key and firmware version. Equality covers both, while
 * hasSameIdentity compares only the key identity.
 */
public class UsbCliqPd extends CliqPd implements UsbCliqDevice
{
    private static final long serialVersionUID = -628826062830534604L;
    private final Version firmwareVersion;

    public UsbCliqPd(CliqKey key, Version firmwareVersion)
    {
        // The key may be null; UsbCliqPdBuilder passes null when identity, percentage or key
        // version is missing.
        super(key);
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Returns {@code true} if these separate objects are both connected to the same Cliq Key.
     *
     * <p>
     * Compares the key identities.
     * </p>
     *
     * @param o the other PD
     * @return {@code true} if the keys are the same
     */
    boolean hasSameIdentity(UsbCliqPd o)
    {
        // Two null keys count as the same identity; a null key and a non-null key never do.
        CliqKey keyT = this.getKey();
        CliqKey keyO = o.getKey();
        if (keyT == null)
        {
            return keyO == null;
        }
        else
        {
            return keyO != null && keyT.getCliqIdentity().equals(keyO.getCliqIdentity());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        { return true; }
        // Requires an exact class match, so an instance of a subclass never equals a UsbCliqPd.
        if (o == null || UsbCliqPd.class != o.getClass())
        { return false; }
        if (!super.equals(o))
        { return false; }
        UsbCliqPd pd = (UsbCliqPd) o;
        // Relies on firmwareVersion being non-null, which UsbCliqPdBuilder.build guarantees.
        return this.firmwareVersion.equals(pd.firmwareVersion);
    }

    /**
     * Returns the PD firmware version.
     * @return the PD firmware version.
     */
    @Override
    public Version getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    @Override
    public int hashCode()
    {
        // Combines the same fields that equals compares, so equal PDs hash alike.
        return super.hashCode() * 31 + this.firmwareVersion.hashCode();
    }

    @Override
    public String toString()
    {
        return "UsbCliqPd{key=" + this.getKey() + ", firmwareVersion=" + this.firmwareVersion + '}';
    }
}
