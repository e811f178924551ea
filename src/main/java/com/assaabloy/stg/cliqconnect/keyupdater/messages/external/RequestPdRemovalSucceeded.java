/*
 * Event bound to one key container id, handed straight to GenericDeviceEvent; the class adds no
 * state of its own.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external;

import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.GenericDeviceEvent;

public class RequestPdRemovalSucceeded extends GenericDeviceEvent {

    public RequestPdRemovalSucceeded(KeyContainerId keyContainerId) {
        super(keyContainerId);
    }

}
