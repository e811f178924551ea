/*
 * Base for steps inside a key operation. Steps share the operation's helper, only the first error
 * any step reports is kept, and runAll does nothing once the operation has finished.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public abstract class BleCliqKeyOperationStep<E, D extends BleCliqKeyOperation.BaseHelper<E>> extends Step {

    protected final D helper;
    private final Logger logger = new Logger(this, "BleCliqKeyOperationStep");

    protected BleCliqKeyOperationStep(final D helper) {
        this.helper = helper;
    }

    /**
     * Records the error unless one was already reported, then fails the step.
     */
    protected void fail(final E error) {
        final E existingError = helper.getError();
        // The first error wins; later ones are only logged, and the step fails in either case.
        if (existingError == null) {
            helper.setError(error);
        } else {
            logger.debug(String.format(
                    "Error (%s) already reported for this operation. Ignoring (%s)...",
                    existingError,
                    error));
        }

        super.fail();
    }


    @Override
    public void runAll(Runnable onFinished, Runnable runnable) {
        // Once the operation is done, neither the runnable nor onFinished is invoked.
        if (!helper.isDone()) {
            super.runAll(onFinished, runnable);
        }
    }
}
