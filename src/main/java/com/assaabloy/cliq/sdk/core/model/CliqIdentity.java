/*
 * Immutable, serializable value object holding the five values that identify one key: AA code,
 * padded MKS name, function code, group and UID. The constructor rejects out-of-range integers
 * through the shared validators with IllegalArgumentException. equals and hashCode both read all
 * five fields, so equal identities work as map or cache keys.
 */
package com.assaabloy.cliq.sdk.core.model;

import com.assaabloy.cliq.sdk.core.util.AaCodeValidator;
import com.assaabloy.cliq.sdk.core.util.GrValidator;
import com.assaabloy.cliq.sdk.core.util.UidValidator;

import java.io.Serializable;

/**
 * This class contains the meta data that uniquely identifies a CLIQ Key.
 *
 */
public class CliqIdentity implements Serializable
{
    private static final long serialVersionUID = -1506233484897235109L;
    private final int aaCode;
    private final PaddedMksName mksName;
    private final CliqFunctionCode functionCode;
    private final int gr;
    private final int uid;

    /**
     * mksName and functionCode are stored without null checks. A null mksName later makes equals
     * throw, and a null in either field makes hashCode throw.
     */
    public CliqIdentity(final int aaCode,
                        final PaddedMksName mksName,
                        final CliqFunctionCode functionCode,
                        final int grNumber,
                        final int keyNumber)
    {
        // The checks run in the order AA code, group, UID. An identity with both a bad AA code and
        // a bad group reports only the AA code message.
        if (!AaCodeValidator.isValid(aaCode))
        {
            throw new IllegalArgumentException("The AA Code must be an integer in the range [0, 255].");
        }
        if (!GrValidator.isValid(grNumber))
        {
            throw new IllegalArgumentException("The GR must be an integer in the range [1, 65535].");
        }
        if (!UidValidator.isValid(keyNumber))
        {
            throw new IllegalArgumentException("The UID must be an integer in the range [1, 65535].");
        }

        this.aaCode = aaCode;
        this.mksName = mksName;
        this.functionCode = functionCode;
        this.gr = grNumber;
        this.uid = keyNumber;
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

        CliqIdentity that = (CliqIdentity) o;

        // The enum is compared with ==, which is exact for enum constants. Padded names go through
        // equals on their full 15-character values, so trailing spaces count.
        return aaCode == that.aaCode &&
                gr == that.gr &&
                uid == that.uid &&
                functionCode == that.functionCode &&
                mksName.equals(that.mksName);
    }

    /**
     * @return An integer in the range [0, 255].
     */
    public int getAaCode()
    {
        return this.aaCode;
    }

    /**
     * @return Function code which distinguishes between the kinds of keys and devices.
     */
    public CliqFunctionCode getFunctionCode()
    {
        return this.functionCode;
    }

    /**
     * @return An integer in the range [1, 65535].
     */
    public int getGr()
    {
        return this.gr;
    }

    /**
     * @return Lock system identifier.
     */
    public PaddedMksName getMksName()
    {
        return this.mksName;
    }

    /**
     * @return An integer in the range [1, 65535].
     */
    public int getUid()
    {
        return this.uid;
    }

    @Override
    public int hashCode()
    {
        // Uses the usual 31-multiplier combination over the same fields that equals reads. The
        // enum's hashCode is identity-based, so the result can differ between JVM runs.
        int result = aaCode;
        result = 31 * result + mksName.hashCode();
        result = 31 * result + functionCode.hashCode();
        result = 31 * result + gr;
        result = 31 * result + uid;
        return result;
    }

    @Override
    public String toString()
    {
        return "CliqIdentity{" +
                "aaCode=" + aaCode +
                ", mksName=" + mksName +
                ", functionCode=" + functionCode +
                ", gr=" + gr +
                ", uid=" + uid +
                '}';
    }
}
