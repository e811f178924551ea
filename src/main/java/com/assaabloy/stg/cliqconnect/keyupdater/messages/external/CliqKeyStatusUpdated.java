package com.assaabloy.stg.cliqconnect.keyupdater.messages.external;

import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Signals that the status of a device changed; without a key only the lists are refreshed.
 */
public class CliqKeyStatusUpdated {

    private final AbstractKeyContainer key;

    public CliqKeyStatusUpdated() {
        this(null);
    }

    public CliqKeyStatusUpdated(AbstractKeyContainer key) {
        this.key = key;
    }

    public AbstractKeyContainer getKey() {
        return key;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("key", key).toString();
    }
}
