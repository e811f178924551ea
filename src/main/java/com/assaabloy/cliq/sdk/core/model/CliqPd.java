package com.assaabloy.cliq.sdk.core.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * CliqPd is a CLIQ programming device.
 * <p>
 * <p>It may contain a CLIQ key.</p>
 *
 */
public class CliqPd implements Serializable
{
    private static final long serialVersionUID = -4445341464650682643L;
    /**
     * Null means the device holds no key.
     */
    private final CliqKey key;

    public CliqPd(CliqKey key)
    {
        this.key = key;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        CliqPd that = (CliqPd) o;

        // Null-safe: two devices without a key are equal.
        return Objects.equals(this.key, that.key);
    }

    /**
     * @return The CLIQ key belonging to this PD.
     */
    public CliqKey getKey()
    {
        return this.key;
    }

    /**
     * @return Does this programming device have a key?
     */
    public boolean hasKey()
    {
        return this.key != null;
    }

    @Override
    public int hashCode()
    {
        // A null key hashes to 0; the result depends only on the key, as equals() does.
        return Objects.hashCode(key) * 31;
    }

    @Override
    public String toString()
    {
        return "CliqPd{" +
                "key=" + key +
                '}';
    }
}
