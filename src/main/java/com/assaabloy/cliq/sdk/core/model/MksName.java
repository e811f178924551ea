package com.assaabloy.cliq.sdk.core.model;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A CLIQ installation is identified by a key-management system name. Trimmed, it contains 1 to 15 characters.
 * <p>
 * It does not allow colon (“:”) (0x3A) and number sign (“#”) (0x23).
 * <p>
 * NOTE: A padded MKS name should always be a concatenation of a MKS name (without padding) and as many spaces as necessary (including zero) to completely fill the 15 char wide field.
 *
 */
public class MksName implements Serializable
{
    private static final long serialVersionUID = 764618082870471213L;

    private final String value;

    /**
     * Skips validation; only fromString checks the name.
     */
    MksName(final String value)
    {

        this.value = value;
    }

    public static MksName fromString(final String value)
    {
        MksName mksName = new MksName(value);
        if (!MksNameValidator.isValid(mksName))
        {
            throw new IllegalArgumentException(String.format("MKS name '%s' is invalid.", mksName));
        }
        return mksName;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final MksName that = (MksName) o;

        // Compares the raw value, padding included. getClass() also keeps an MksName from ever
        // equalling a PaddedMksName.
        return value.equals(that.value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public String toString()
    {
        return value;
    }

    public String toTrimmedString()
    {
        return value.trim();
    }

    static final class MksNameValidator
    {
        /**
         * Applied to the trimmed value: 1 to 15 characters, no ':' or '#', and inner spaces
         * allowed. A value of only spaces trims to empty and fails.
         */
        private static final Pattern NAME_PATTERN = Pattern.compile("[^:#]{1,15}");

        static boolean isValid(final MksName name)
        {
            return NAME_PATTERN.matcher(name.toTrimmedString()).matches();
        }
    }
}
