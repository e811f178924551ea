/*
 * Declares one conversion from any object to a FormattedError.
 */
package com.assaabloy.cliq.sdk.core.error;

public interface ErrorFormatter
{
    FormattedError format(Object object);
}
