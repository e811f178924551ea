package com.assaabloy.stg.cliqconnect.keyupdater.messages.external;

import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.GenericDeviceEvent;

/**
 * Triggers an update of the device associated to the given key container id.
 */
public class RequestStartUpdate extends GenericDeviceEvent {

    /**
     * The key container id is the only payload and goes unchanged to GenericDeviceEvent.
     */
    public RequestStartUpdate(KeyContainerId keyContainerId) {
        super(keyContainerId);
    }

}
