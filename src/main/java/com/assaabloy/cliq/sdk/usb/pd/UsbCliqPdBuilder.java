/*
 * Collects PD and key fields through chained setters and builds a UsbCliqPd, attaching a CliqKey
 * only when enough key data is present.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

class UsbCliqPdBuilder
{
    private Percentage percentage;
    private KeyStatus keyStatus;
    private CliqIdentity identity;
    private Version firmwareVersion;
    private Version keyVersion;

    /**
     * Defaults to the empty string, the same value clearName restores, so a key built without
     * setName gets an empty name.
     */
    private String name = "";

    private CliqKey buildKey()
    {
        // A key needs identity, percentage and keyVersion; if any of them is null, no key is built
        // and the PD carries a null key. keyStatus is optional and only picks which CliqKey
        // constructor is used.
        if (this.identity != null && this.percentage != null && this.keyVersion != null)
        {
            if (this.keyStatus == null)
            {
                return new CliqKey(this.identity, this.name, this.percentage, this.keyVersion);
            }
            else
            {
                return new CliqKey(this.identity, this.name, this.percentage, this.keyVersion,
                                   this.keyStatus);
            }
        }
        else
        {
            return null;
        }
    }

    UsbCliqPdBuilder setIdentity(CliqIdentity identity)
    {
        this.identity = identity;
        return this;
    }

    UsbCliqPd build()
    {
        // Only firmwareVersion is required; without it build throws IllegalStateException. The
        // builder keeps its fields, so calling build again produces another PD from the same data.
        if (this.firmwareVersion != null)
        {
            return new UsbCliqPd(this.buildKey(), this.firmwareVersion);
        }
        else
        {
            throw new IllegalStateException("Builder is missing some data.");
        }
    }

    UsbCliqPdBuilder clearIdentity()
    {
        this.identity = null;
        return this;
    }

    UsbCliqPdBuilder clearName()
    {
        return this.setName("");
    }

    UsbCliqPdBuilder setName(String name)
    {
        this.name = name;
        return this;
    }

    UsbCliqPdBuilder setKeyVersion(Version keyVersion)
    {
        this.keyVersion = keyVersion;
        return this;
    }

    UsbCliqPdBuilder setFirmwareVersion(Version firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    UsbCliqPdBuilder setPercentage(Percentage percentage)
    {
        this.percentage = percentage;
        return this;
    }

    UsbCliqPdBuilder setKeyStatus(KeyStatus keyStatus)
    {
        this.keyStatus = keyStatus;
        return this;
    }
}
