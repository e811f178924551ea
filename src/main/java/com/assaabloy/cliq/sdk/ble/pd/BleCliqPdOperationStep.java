package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * <p>A step of a {@link BleCliqPdOperation}.</p>
 *
 * <p>Only the first error reported with {@link BleCliqPdOperationStep#fail(Object)} is kept for the
 * operation. Once the operation is done, the step is no longer run.</p>
 */
public abstract class BleCliqPdOperationStep<E, D extends BleCliqPdOperation.BaseHelper<E>> extends Step {

    private final Logger logger = new Logger(this, "BleCliqPdOperationStep");
    protected final D helper;

    protected BleCliqPdOperationStep(D helper) {
        this.helper = helper;
    }

    /**
     * Only the first error is kept, but the step fails on every call.
     */
    protected void fail(E error) {
        E oldError = helper.getError();
        if (oldError == null) {
            helper.setError(error);
        } else {
            logger.debug(String.format("Error (%s) already reported for this operation. Ignoring (%s)...", oldError, error));
        }
        super.fail();
    }

    @Override
    public void runAll(Runnable onSuccess, Runnable onFailure) {
        // Once the operation has finished the step does not run, and neither callback is called.
        if (!helper.isDone()) {
            super.runAll(onSuccess, onFailure);
        }
    }

}
