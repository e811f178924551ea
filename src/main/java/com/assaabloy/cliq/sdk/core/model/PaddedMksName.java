/*
 * Restricts MKS names to exactly 15 characters, spaces included, and reuses the trimmed-name
 * validation of MksName.
 */
package com.assaabloy.cliq.sdk.core.model;

public class PaddedMksName extends MksName
{
    private static final long serialVersionUID = -958225406625269241L;

    private PaddedMksName(final String value)
    {

        super(value);
    }

    public static PaddedMksName fromString(final String value)
    {
        // Length is checked on the untrimmed value, so "HOME" plus 11 spaces passes. The validator
        // then trims, so 15 spaces fail.
        if (value.length() != 15)
        {
            throw new IllegalArgumentException("The padded MKS name must be exactly 15 characters.");
        }

        final PaddedMksName padded = new PaddedMksName(value);
        final MksName unpadded = padded;
        if (!MksNameValidator.isValid(unpadded))
        {
            throw new IllegalArgumentException(String.format("MKS name '%s' is invalid.", padded));
        }

        return padded;
    }

    public String toPaddedString()
    {
        return super.toString();
    }
}
