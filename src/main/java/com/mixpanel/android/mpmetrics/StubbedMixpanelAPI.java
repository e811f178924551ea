package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/* Stubbed version, which does nothing wrt to Mixpanel analytics. */
public class StubbedMixpanelAPI extends MixpanelAPI {
    public StubbedMixpanelAPI(Context context) {
        // Passes the superclass an already completed preferences future and an empty token string.
        super(context, CompletableFuture.completedFuture(context.getSharedPreferences("dummy",
                Context.MODE_PRIVATE)), "", true, null);
    }
}
