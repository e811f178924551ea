/*
 * Converts MKS IDs to text of the form "aaCode:mksName" and parses such text back.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Transformer;

public final class MksIdFormatter {

    private static final int MKS_ID_NUM_PARTS = 2;

    private MksIdFormatter() {}

    public static String parseToString(MksId mksId) {
        return mksId.getAaCode() + ":" + mksId.getMksName();
    }

    /**
     * Transforms every element and copies the results eagerly into a new list.
     */
    public static List<String> parseToStrings(Iterable<MksId> mksIdList) {
        Transformer<MksId, String> transformer = MksIdFormatter::parseToString;
        return IterableUtils.toList(IterableUtils.transformedIterable(mksIdList, transformer));
    }

    /**
     * Outer whitespace is trimmed, then the text is split on colons. Exactly two parts are
     * required: "12:ABC" parses, while "12:A:B" and "12:" (split drops the trailing empty part)
     * throw IllegalArgumentException. A non-numeric first part makes parseInt throw
     * NumberFormatException.
     */
    public static MksId createFromString(String mksIdString) {
        String[] parts = mksIdString.trim().split(":");
        if (parts.length != MKS_ID_NUM_PARTS) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT, "MKS ID should consist of %d parts, delimited by a colon.", MKS_ID_NUM_PARTS));
        }
        return new MksId(Integer.parseInt(parts[0]), MksName.fromString(parts[1]));
    }
}
