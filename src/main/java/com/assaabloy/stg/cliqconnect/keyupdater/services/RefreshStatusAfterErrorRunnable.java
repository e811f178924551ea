package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;

/**
 * Moves a key container out of the error status into the given status, if it is still
 * in error when run, and posts the status update.
 */
public class RefreshStatusAfterErrorRunnable implements Runnable {

    private static final String TAG = "RefreshStatusAfterError";
    private final Logger logger = new Logger(this, TAG);
    private final AbstractKeyContainer cliqDevice;
    private final AbstractKeyContainer.State state;

    public RefreshStatusAfterErrorRunnable(
            AbstractKeyContainer cliqDevice, AbstractKeyContainer.State state) {
        this.cliqDevice = cliqDevice;
        this.state = state;
    }

    @Override
    public void run() {
        // Checked when run, not when created, so a key that has left ERROR keeps its newer status
        // and no event is posted.
        if (cliqDevice.getStatus() == AbstractKeyContainer.State.ERROR) {
            // The status is set before posting so subscribers read the new status from the
            // container in the event.
            cliqDevice.setStatus(state);
            logger.debug(
                    "Status transition from error has been performed for key with id: "
                            + cliqDevice.getId()
            );
            EventBusProvider.post(new CliqKeyStatusUpdated(cliqDevice));
        }
    }
}
