package com.assaabloy.stg.cliqconnect.keyupdater.messages;

import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base of the events about a device of any kind, identified by its key container id.
 */
public class GenericDeviceEvent {

    private final KeyContainerId id;

    public GenericDeviceEvent(KeyContainerId id) {
        this.id = id;
    }

    public KeyContainerId getId() {
        return id;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("id", id).toString();
    }
}
