/*
 * Runs an Android service that keeps itself in the foreground behind a quiet, ongoing
 * notification. Each start command first makes sure the notification channel exists on Android O
 * and later. It then either stops the service when the intent carries ACTION_STOP_SERVICE, or
 * starts the foreground notification, calls AvailableKeyService.init() and posts
 * CliqDeviceServiceStarted on the event bus. The notification's stop button sends that same stop
 * intent back to the service, and onDestroy posts CliqDeviceServiceStopped. Binding returns a
 * binder that hands out this service instance directly.
 */
package com.assaabloy.stg.cliqconnect.keyupdater;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.services.AvailableKeyService;
import com.assaabloy.stg.cliqconnect.main.ServiceUtil;
import com.assaabloy.stg.cliqconnect.messages.CliqDeviceServiceStarted;
import com.assaabloy.stg.cliqconnect.messages.CliqDeviceServiceStopped;

import java.util.Locale;

public class CliqDeviceService extends Service {

    /**
     * Intent action that onStartCommand treats as a stop request; the notification's stop button
     * sends it through getStopServicePendingIntent.
     */
    public static final String ACTION_STOP_SERVICE = "CliqDeviceService.ACTION_STOP_SERVICE";
    private static final String NOTIFICATION_CHANNEL_ID = "CliqDeviceService.NOTIFICATION_CHANNEL_ID";
    /**
     * Id under which startForeground posts the service notification.
     */
    private static final int NOTIFICATION_ID = 952154501;
    private static final String TAG = "CliqDeviceService";

    private final Logger logger = new Logger(this, TAG);

    // service binder
    private final IBinder binder = new CliqDeviceServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("onCreate()");
    }

    /**
     * Called only behind the SDK_INT >= O check in onStartCommand, because NotificationChannel
     * does not exist on earlier releases.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // create an notification channel for the new foreground service
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_service_name),
                NotificationManager.IMPORTANCE_MIN);
        // Minimum importance, no lights, no vibration and secret lock-screen visibility keep this
        // channel silent and hidden on the lock screen.
        notificationChannel.setDescription(getString(R.string.notification_channel_service_description));
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        // Runs on every start command; creating a channel whose id already exists leaves it in
        // place instead of failing.
        getNotificationManager().createNotificationChannel(notificationChannel);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Locale.ROOT keeps the %d output independent of the device locale.
        logger.verbose(String.format(Locale.ROOT, "onStartCommand(intent=[%s], flags=[%d], startId=[%d])", intent, flags, startId));

        // The channel must exist before startForeground posts a notification that names
        // NOTIFICATION_CHANNEL_ID on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // The intent is null when the system recreates this sticky service after killing it, and
        // that case falls through to the start path.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_STOP_SERVICE.equals(action)) {
            // The notification is removed before stopSelf ends the service, and START_NOT_STICKY
            // keeps the system from recreating it; onDestroy still posts the stopped event.
            stopForeground(true);
            stopSelf();

            return Service.START_NOT_STICKY;
        }

        // Order per start command: foreground first, then key service init, then the started
        // event; repeated commands run init and post the event again.
        startForegroundIfNotStarted();
        AvailableKeyService.init();

        EventBusProvider.post(new CliqDeviceServiceStarted());
        // START_STICKY asks the system to recreate the service after it is killed, which
        // redelivers onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy()");

        // Posted before super.onDestroy on every destroy, including the one that follows the stop
        // action.
        EventBusProvider.post(new CliqDeviceServiceStopped());
        super.onDestroy();
    }

    private void startForegroundIfNotStarted() {
        // startForeground runs only when ServiceUtil reports this service class as not running;
        // otherwise this call does nothing.
        if (!ServiceUtil.isServiceRunning(CliqDeviceService.class)) {
            logger.debug(String.format(Locale.ROOT, "Starting foreground... (%d)", NOTIFICATION_ID));
            startForeground(NOTIFICATION_ID, createServiceNotification());
        }
    }

    private Notification createServiceNotification() {
        // Ongoing with no auto-cancel, the notification can't be swiped away or cleared by a tap.
        // Local-only keeps it off bridged devices, and PRIORITY_MIN matches the channel importance
        // on releases without channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.cliq_logo)
                .setContentTitle(getString(R.string.device_service_title))
                .setContentText(getString(R.string.device_service_description))
                .setColor(getCompatColor(R.color.assa_abloy_blue_60))
                .setShowWhen(false)
                .setLocalOnly(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(
                        R.drawable.ic_aa_icon_denied,
                        getString(R.string.device_service_action_stop),
                        getStopServicePendingIntent())
                .setPriority(NotificationCompat.PRIORITY_MIN);

        builder.setCategory(Notification.CATEGORY_SERVICE);

        return builder.build();
    }

    private PendingIntent getStopServicePendingIntent() {
        Intent intent = new Intent(this, CliqDeviceService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches
        // this intent and returns a fresh one.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private int getCompatColor(@ColorRes int colorResId) {
        // ContextCompat resolves the color with the context theme where the platform supports it
        // and falls back on older releases.
        return ContextCompat.getColor(this, colorResId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return binder;
    }

    /**
     * Service binder class handing the service instance to the bindee.
     */
    class CliqDeviceServiceBinder extends Binder {

        /**
         * @return Local instance of CliqDeviceService
         */
        CliqDeviceService getService() {
            // Returns the outer service object, so a bound client calls its methods directly.
            return CliqDeviceService.this;
        }
    }

}
