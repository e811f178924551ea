/*
 * Posts and cancels the app's two kinds of notification: an important one that also carries a
 * full-screen intent, and a regular one that opens MainActivity. On API 26 and above, a static
 * initializer creates one channel for each kind when the class is first loaded, so
 * ContextProvider's strings and notification service must already work then. The public static
 * methods forward to a replaceable instance, whose do-methods build a notification on a shared
 * base builder. Each is posted under TAG with a fixed ID per kind, so posting again replaces the
 * earlier notification of that kind.
 */
package com.assaabloy.stg.cliqconnect.main.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;

import java.util.Objects;

public class NotificationUtil {

    static final String TAG = "NotificationUtil";

    /**
     * ID of the important notification; together with TAG it is also what
     * cancelImportantNotification removes.
     */
    static final int NOTIFICATION_ID_IMPORTANT = 472714089;
    /**
     * Android vibration pattern whose values alternate between pause and vibration lengths in
     * milliseconds. It is used by the important channel and, below API 26, directly on the
     * builder.
     */
    private static final long[] CLIQ_VIBRATION = new long[]{0, 150, 50, 50, 50, 150, 50, 50, 150,
            50, 50, 150, 50, 50, 50, 50, 150, 50, 50, 50, 150, 150, 50, 150, 50, 50, 50, 150};
    static final int NOTIFICATION_ID_REGULAR = 242835923;

    /**
     * Notifications are posted to channels by these IDs, so they must stay the same between
     * releases.
     */
    static final String NOTIFICATION_CHANNEL_ID_IMPORTANT = "NotificationUtil.NOTIFICATION_CHANNEL_IMPORTANT";

    static final String NOTIFICATION_CHANNEL_ID_REGULAR = "NotificationUtil.NOTIFICATION_CHANNEL_REGULAR";

    /**
     * The static methods delegate to this object so that tests can swap it through
     * CallFromTestsOnly.
     */
    private static NotificationUtil instance = new NotificationUtil();

    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() { }

        public static void setInstance(final NotificationUtil instance) {
            NotificationUtil.instance = instance;
        }

        public static void resetInstance() {
            NotificationUtil.instance = new NotificationUtil();
        }
    }

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(); // Will do nothing if the channels are already created.
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannels() {
        createImportantNotificationChannel();
        createRegularNotificationChannel();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createImportantNotificationChannel() {
        // High importance allows sound and heads-up display. From API 26 the channel, not the
        // notification, controls vibration and lights. After a channel exists, the system keeps
        // its importance and vibration, so changes here do not reach devices that already have it.
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID_IMPORTANT,
                ContextProvider.getString(R.string.notification_channel_important_name),
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription(ContextProvider.getString(R.string.notification_channel_important_description));
        notificationChannel.setVibrationPattern(CLIQ_VIBRATION);
        notificationChannel.enableLights(true);

        NotificationManager notificationManager = getNotificationManager();
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createRegularNotificationChannel() {
        // Mirrors the important channel but with default importance and no vibration pattern of
        // its own.
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID_REGULAR,
                ContextProvider.getString(R.string.notification_channel_regular_name),
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.setDescription(ContextProvider.getString(R.string.notification_channel_regular_description));
        notificationChannel.enableLights(true);

        NotificationManager notificationManager = getNotificationManager();
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static <T extends AppCompatActivity> void postImportantNotification(final String title, final String text, final Intent resultIntent, final Class<T> activityClass) {
        instance.doPostImportantNotification(title, text, resultIntent, activityClass);
    }

    public static void cancelImportantNotification() {
        instance.doCancelImportantNotification();
    }

    @SuppressWarnings("unused")
    public static void postRegularNotification(final String title, final String text) {
        instance.doPostRegularNotification(title, text);
    }

    public <T extends AppCompatActivity> void doPostImportantNotification(final String title, final String text, final Intent resultIntent, final Class<T> activityClass) {
        Logger.debug(TAG, String.format("postImportantNotification(title=[%s], text=[%s], resultIntent=[%s], activityClass=[%s])", title, text, resultIntent, activityClass));
        // Uses the same TAG and ID as cancel, so a newer important notification replaces the one
        // already shown.
        getNotificationManager().notify(TAG, NOTIFICATION_ID_IMPORTANT, createImportantNotification(title, text, resultIntent, activityClass));
    }

    public void doCancelImportantNotification() {
        getNotificationManager().cancel(TAG, NOTIFICATION_ID_IMPORTANT);
    }

    public void doPostRegularNotification(final String title, final String text) {
        Logger.debug(TAG, String.format("postRegularNotification(title=[%s], text=[%s])", title, text));
        getNotificationManager().notify(TAG, NOTIFICATION_ID_REGULAR, createRegularNotification(title, text));
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) ContextProvider.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private static <T extends AppCompatActivity> Notification createImportantNotification(String title, String text, Intent resultIntent, Class<T> activityClass) {
        Context context = ContextProvider.getApplicationContext();
        PendingIntent resultPendingIntent = createPendingIntent(context, resultIntent, activityClass);
        NotificationCompat.Builder builder = getBaseNotificationBuilder(context, NOTIFICATION_CHANNEL_ID_IMPORTANT, title, text, resultPendingIntent);

        // Below API 26 there are no channels, so lights, sound, vibration and maximum priority are
        // set on the notification itself to match the important channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                    .setVibrate(CLIQ_VIBRATION)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }
        // The same pending intent serves as both content intent and full-screen intent; the call
        // category classes the notification with incoming calls.
        builder.setFullScreenIntent(resultPendingIntent, true);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        return builder.build();
    }

    @SuppressWarnings("deprecation")
    private static Notification createRegularNotification(String title, String text) {
        Context context = ContextProvider.getApplicationContext();
        PendingIntent pendingIntent = createGeneralPendingIntent(context);
        NotificationCompat.Builder builder = getBaseNotificationBuilder(context, NOTIFICATION_CHANNEL_ID_REGULAR, title, text, pendingIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26, DEFAULT_ALL supplies the default sound, vibration and lights in place
            // of the regular channel's settings.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        return builder.build();
    }

    private static <T extends AppCompatActivity> PendingIntent createPendingIntent(Context context, Intent resultIntent, Class<T> cls) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parents of cls as declared in the manifest before resultIntent, so pressing
        // Back from the opened activity walks up that parent chain.
        stackBuilder.addParentStack(cls);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every important notification reuse one
        // pending intent and overwrite its extras with those of the latest resultIntent.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createGeneralPendingIntent(Context context) {
        // Opens MainActivity with no flags; requireNonNull throws NullPointerException if the
        // system returns no PendingIntent.
        return Objects.requireNonNull(PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0));
    }

    private static NotificationCompat.Builder getBaseNotificationBuilder(Context context, String channelId, String title, String text, PendingIntent resultPendingIntent) {
        // Shared by both kinds: setLocalOnly keeps the notification off bridged devices,
        // setAutoCancel dismisses it when tapped, and setShowWhen displays the time it was posted.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.cliq_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(ContextCompat.getColor(context, R.color.assa_abloy_blue_60))
                .setShowWhen(true)
                .setLocalOnly(true)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
    }
}
