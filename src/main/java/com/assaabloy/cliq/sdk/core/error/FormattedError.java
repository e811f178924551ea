/*
 * Keeps five short code strings and joins them in a fixed order into one aggregate code. Callers
 * can read only that joined code and the result part.
 */
package com.assaabloy.cliq.sdk.core.error;

/**
 * An error as short codes; the aggregate joins them, e.g. "AKCS0" for a broken key.
 */
public class FormattedError
{
    private final String version;
    private final String source;
    private final String category;
    private final String result;
    private final String detail;

    public FormattedError(String version, String source, String category, String result)
    {
        // The four-part form passes an empty detail, so nothing follows the result code in the
        // aggregate.
        this(version, source, category, result, "");
    }

    public FormattedError(String version, String source, String category, String result, String detail)
    {
        this.version = version;
        this.source = source;
        this.category = category;
        this.result = result;
        this.detail = detail;
    }

    public String getAggregate()
    {
        // Plain concatenation with no separators; a null part is written as the text "null".
        return version + source + category + result + detail;
    }

    public String getResult()
    {
        return result;
    }
}
