package com.assaabloy.cliq.sdk.core.backend.remote;

import android.content.Context;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Class to get a RP Connection singleton instance.
 */
public final class RpConnectionFactory {

    private static volatile RpConnection instance;

    private RpConnectionFactory() {

    }

    /**
     * Creates, if needed, and returns a singleton instance of a {@link RpConnection}.
     *
     * @param context the application context
     * @return a {@link RpConnection} instance
     */
    public static RpConnection create(Context context) {

        // Double-checked locking. The volatile field publishes the fully built instance, and the
        // local copy avoids a second volatile read on the fast path.
        RpConnection instance = RpConnectionFactory.instance;

        if (instance == null) {
            synchronized (RpConnectionFactory.class) {
                instance = RpConnectionFactory.instance;
                if (instance == null) {
                    // Only the context from the first call is used. Contexts passed on later calls
                    // are ignored.
                    instance = new RpConnection(context);
                    RpConnectionFactory.instance = instance;
                    Logger.debug("RpConnectionFactory", String.format(
                            "New instance created: [%s])", instance));
                }
            }
        }

        return instance;
    }
}
