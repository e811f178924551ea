/*
 * Orders MksId values by numeric aa code first and, only when those tie, by MKS name compared
 * without regard to case.
 */
package com.assaabloy.stg.cliqconnect.android.domain.comparators;

import com.assaabloy.cliq.sdk.core.model.MksId;

import java.io.Serializable;
import java.util.Comparator;

public class MksIdComparator implements Comparator<MksId>, Serializable {

    private static final long serialVersionUID = 3513873581401382321L;

    @Override
    public int compare(MksId mksIdA, MksId mksIdB) {
        int result = Integer.compare(mksIdA.getAaCode(), mksIdB.getAaCode());
        if (result == 0) {
            // Names are compared through toString, so aa codes 5 and 5 with names "Alpha" and
            // "alpha" give 0, while "alpha" sorts before "Beta".
            result = String.CASE_INSENSITIVE_ORDER.compare(mksIdA.getMksName().toString(), mksIdB.getMksName().toString());
        }

        return result;
    }
}
