/*
 * Starts the app with the host ready, accepts the first dialog, and uses the foreground
 * notification of CliqDeviceService to stop the service. It then checks that
 * MissingRequirementsActivity takes over with the service group shown, and that its start button
 * restarts the service and returns to MainActivity. After each click or intent, host.run is needed
 * before the outcome can be read.
 */
package com.assaabloy.stg.cliqconnect.keyupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.MissingRequirementsActivity;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostScreens;
import stubs.HostServices;
import stubs.HostSettings;

/**
 * The device service's ongoing notification: its Stop action stops the service, the app then shows
 * the missing service, and the start button there brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

    @Test
    public void stopActionStopsTheServiceAndTheStartButtonBringsItBack() throws Exception {
        // Puts the host in its ready state before launch, so the missing-requirements screen is
        // not reached for other reasons.
        HostSettings.ready();
        HostScreens host = new HostScreens().launch(MainActivity.class);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by accepting the dialog run; the service is looked up only after
        // that.
        host.run();

        CliqDeviceService service = HostServices.get(CliqDeviceService.class);
        // Reads the notification that the service last passed to startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title.toString());
        // Sends the action's PendingIntent as the system would on a tap; its effect lands only on
        // the next host.run.
        notification.actions[0].actionIntent.send();
        host.run();

        // Null here means the service is no longer running.
        assertNull(HostServices.get(CliqDeviceService.class));
        Activity screen = host.top();
        assertTrue(screen instanceof MissingRequirementsActivity);
        // The service-specific group must be visible, which shows that the screen is up because of
        // the stopped service.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.group_fragment_missing_requirements_cliq_device_service_not_ok).getVisibility());

        screen.findViewById(R.id.appCompatButton_fragment_missing_requirements_start_cliq_device_service).performClick();
        host.run();

        // The start button brings the service back, and the app returns to the main screen.
        assertNotNull(HostServices.get(CliqDeviceService.class));
        assertTrue(host.top() instanceof MainActivity);
    }
}
