package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.stg.android.util.function.Predicate;
import com.assaabloy.stg.cliq.android.common.util.TimeUtil;

/**
 * Predicate to test if a key container has not been observed for longer than the timeout.
 */
public class HasTimedOutPredicate implements Predicate<AbstractKeyContainer> {

    static final int OBSERVED_TIMEOUT_MILLIS = 10_000;

    @Override
    public boolean test(AbstractKeyContainer keyContainer) {
        // Strictly greater: exactly 10 000 ms since last observation is not yet timed out.
        // lastObserved must come from the same TimeUtil clock.
        return TimeUtil.currentTimeMillis() - keyContainer.getLastObserved() > OBSERVED_TIMEOUT_MILLIS;
    }

}
