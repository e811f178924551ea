/*
 * Base step of an operation that records errors in the shared helper and skips running once the
 * operation has finished.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public abstract class UsbCliqPdOperationStep<E, D extends UsbCliqPdOperation.BaseHelper<E>> extends Step
{
    private final Logger logger = new Logger(this, "UsbCliqPdOperationStep");
    protected final D helper;

    protected UsbCliqPdOperationStep(D helper)
    {
        super();
        this.helper = helper;
    }

    protected void fail(E error)
    {
        // Only the first error is kept; a later one is logged and dropped, but the step still
        // fails.
        E e2 = this.helper.getError();
        if (e2 == null)
        {
            this.helper.setError(error);
        }
        else
        {
            this.logger.debug(
                    String.format("Error (%s) already reported for this operation. Ignoring (%s)...", e2,
                            error));
        }

        super.fail();
    }

    @Override
    public void runAll(Runnable onSuccess, Runnable onFailure)
    {
        // If the operation is already done, neither callback runs.
        if (!this.helper.isDone())
        {
            super.runAll(onSuccess, onFailure);
        }
    }
}
