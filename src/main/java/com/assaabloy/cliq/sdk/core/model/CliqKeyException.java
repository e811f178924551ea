/*
 * Checked exception carrying a Reason, so callers can tell an unknown key status apart from a
 * known status with an invalid key time.
 */
package com.assaabloy.cliq.sdk.core.model;

@SuppressWarnings("JavadocType")
public class CliqKeyException extends Exception
{
    private static final long serialVersionUID = -1896380954114516215L;
    private final Reason reason;

    public CliqKeyException(final String message, final Reason reason)
    {
        super(message);
        this.reason = reason;
    }

    public Reason getReason()
    {
        return reason;
    }

    public enum Reason
    {
        KEY_STATUS_UNKNOWN,
        KEY_TIME_INVALID,
    }
}
