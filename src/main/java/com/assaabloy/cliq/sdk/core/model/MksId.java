package com.assaabloy.cliq.sdk.core.model;

import com.assaabloy.cliq.sdk.core.util.AaCodeValidator;

import java.io.Serializable;

/**
 * MKS ID is the identifier of a locking system or an installation.
 * <p>
 * It is represented as the combination of the AA code (1 byte/8 bits) and the local MKS name (up to 15 bytes/120 bits).
 * <p>
 * Note: Comparison between the MKS names is done using trimmed strings!
 *
 */
public class MksId implements Serializable
{
    private static final long serialVersionUID = 5793154702597274167L;
    private final int aaCode;
    private final MksName mksName;

    /**
     * Only the AA code is range-checked; the name is stored as given.
     */
    public MksId(final int aaCode,
                 final MksName mksName)
    {
        if (!AaCodeValidator.isValid(aaCode))
        {
            throw new IllegalArgumentException("The AA Code must be an integer in the range [0, 255].");
        }

        this.aaCode = aaCode;
        this.mksName = mksName;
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

        MksId that = (MksId) o;

        // Trimmed comparison makes "ABC" and "ABC" padded with twelve spaces the same system. A
        // PaddedMksName and a plain MksName therefore compare equal here.
        return aaCode == that.aaCode && this.mksName.toTrimmedString().equals(that.mksName.toTrimmedString());
    }

    /**
     * @return An integer in the range [0, 255].
     */
    public int getAaCode()
    {
        return this.aaCode;
    }

    /**
     * @return Lock system identifier.
     */
    public MksName getMksName()
    {
        return this.mksName;
    }

    @Override
    public int hashCode()
    {
        int result = aaCode;
        // Hashes the trimmed name so the hash stays consistent with equals().
        result = 31 * result + this.mksName.toTrimmedString().hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "MksId{" +
                "aaCode=" + aaCode +
                ", mksName=" + mksName.toTrimmedString() +
                '}';
    }
}
