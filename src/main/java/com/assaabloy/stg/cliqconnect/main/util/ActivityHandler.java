/*
 * Tracks which activity is in the foreground and starts an intent from it directly, falling back
 * to an important notification when no activity is shown. The single lazily created instance must
 * be registered through init, which hooks it into the application's lifecycle callbacks. From then
 * on, onActivityResumed stores the resumed activity and onActivityPaused clears it.
 * startActivityOrNotifyUser reads that field on the main thread to choose between the two routes.
 */
package com.assaabloy.stg.cliqconnect.main.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.ActivityForegroundCallbacks;

public final class ActivityHandler extends ActivityForegroundCallbacks {

    private static final String TAG = "ActivityHandler";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Created on the first getInstance call; tests set it back to null through CallFromTestsOnly.
     */
    private static ActivityHandler instance;

    /**
     * Null whenever no tracked activity is resumed.
     */
    private AppCompatActivity foregroundActivity;

    private ActivityHandler() {}

    public static void init(final @NonNull Application application) {
        application.registerActivityLifecycleCallbacks(getInstance());
    }

    public static synchronized ActivityHandler getInstance() {
        if (instance == null) {
            instance = new ActivityHandler();
        }
        return instance;
    }

    @Override
    public void onActivityResumed(final @NonNull Activity activity) {
        // The cast requires every activity in the application to be an AppCompatActivity; any
        // other type throws ClassCastException here.
        this.foregroundActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityPaused(final @NonNull Activity activity) {
        // Clears only when the paused activity is the one held, so a pause that arrives after
        // another activity has resumed does not drop the newer reference.
        if (activity == foregroundActivity) {
            foregroundActivity = null;
        }
    }

    public <T extends AppCompatActivity> void startActivityOrNotifyUser(final Intent intent, final Class<T> activityClass,
                                                                        final String notificationTitle, final String notificationText) {
        logger.debug(String.format("startActivityOrNotifyUser(intent=[%s], activityClass=[%s], " +
                "notificationTitle=[%s], notificationText=[%s])", intent, activityClass, notificationTitle, notificationText));

        // Both routes run on the main thread, and the same intent is used whether it is started
        // directly or wrapped in the notification.
        ThreadUtil.runOnMainThread(() -> {
            // Read the field once so it cannot change between the check and the use.
            AppCompatActivity foregroundActivity = this.foregroundActivity;
            if (foregroundActivity == null) {
                NotificationUtil.postImportantNotification(notificationTitle, notificationText, intent, activityClass);
            } else {
                foregroundActivity.startActivity(intent);
            }
        });
    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {}

        static void resetInstance() {
            instance = null;
        }
    }
}
