/*
 * Listens on the app-local broadcast bus for three scan actions and maps each one to an abstract
 * hook. Pause and resume pass a reason string extra, which defaults to empty; force-resume passes
 * nothing. register installs the task that unregister later runs, and unregister before any
 * register runs a no-op.
 */
package com.assaabloy.cliq.sdk.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * This is implementation and it is not intended to be used from outside SDK.
 * BroadcastReceiver to receive scan pause and resume events over Broadcast.
 */
abstract class ScanPauseReceiver extends BroadcastReceiver {
    private final Logger logger = new Logger(this, "ScanPauseReceiver");
    /**
     * Starts as a no-op so that unregister before register does nothing; register replaces it with
     * a task bound to the manager it registered with.
     */
    private volatile Runnable unregisterTask = ScanPauseReceiver::doNothing;

    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ScanPauseReceiver.ACTION_PAUSE_SCAN");
        intentFilter.addAction("ScanPauseReceiver.ACTION_RESUME_SCAN");
        intentFilter.addAction("ScanPauseReceiver.ACTION_FORCE_RESUME_SCAN");
        return intentFilter;
    }

    /**
     * Register ScanPauseReceiver to {@link LocalBroadcastManager}.
     *
     * @param context the context to be used.
     */
    void register(final Context context) {
        // The manager is obtained from the application context, and the unregister task captures
        // it, so that task holds no reference to the caller's context.
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // Set before registering, so a later unregister targets the same manager this call
        // registers with.
        this.unregisterTask = () -> unregisterFrom(localBroadcastManager);
        localBroadcastManager.registerReceiver(this, buildIntentFilter());
    }

    void unregister() {
        try {
            this.unregisterTask.run();
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver that is not registered throws.
            logger.verbose("Receiver could not be unregistered. Perhaps it's already unregistered.", e);
        }
    }

    abstract void onPause(String reason);

    abstract void onResume(String reason);

    abstract void onForceResume();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Null intents and unrecognised actions are ignored without reaching any hook.
        if (intent != null) {
            final String action = intent.getAction();
            if ("ScanPauseReceiver.ACTION_PAUSE_SCAN".equals(action)) {
                onPause(readReason(intent, "ScanPauseReceiver.EXTRA_REASON", ""));
            } else if ("ScanPauseReceiver.ACTION_RESUME_SCAN".equals(action)) {
                onResume(readReason(intent, "ScanPauseReceiver.EXTRA_REASON", ""));
            } else if ("ScanPauseReceiver.ACTION_FORCE_RESUME_SCAN".equals(action)) {
                onForceResume();
            }
        }
    }

    private void unregisterFrom(final LocalBroadcastManager localBroadcastManager) {
        localBroadcastManager.unregisterReceiver(this);
    }

    private static String readReason(
        final Intent intent,
        final String key,
        final String defaultValue
    ) {
        final String value = intent.getStringExtra(key);
        // A missing extra yields the default, so onPause and onResume receive an empty string
        // rather than null.
        return value != null ? value : defaultValue;
    }

    private static void doNothing() {
    }
}
