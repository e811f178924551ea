package com.assaabloy.stg.cliqconnect.main.settings;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliqconnect.android.domain.comparators.MksIdComparator;

/**
 * One row of the MKS URL list: an MKS ID and its remote URL, ordered by MKS ID.
 */
class MksUrlEntry implements Comparable<MksUrlEntry>
{
    private static final MksIdComparator MKS_ID_COMPARATOR = new MksIdComparator();

    private final MksId mksId;
    private final String url;

    MksUrlEntry(final MksId mksId, final String url)
    {
        this.mksId = mksId;
        this.url = url;
    }

    MksId getMksId()
    {
        return mksId;
    }

    String getUrl()
    {
        return url;
    }

    @Override
    public int compareTo(final MksUrlEntry other)
    {
        return MKS_ID_COMPARATOR.compare(mksId, other.mksId);
    }
}
