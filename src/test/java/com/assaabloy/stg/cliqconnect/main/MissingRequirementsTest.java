/*
 * Robolectric tests drive the app through HostScreens and switch Bluetooth, location and the
 * fine-location permission through HostSettings, then check that the missing-requirements screen
 * replaces the main screen. Each test starts from setUp, which makes every requirement hold,
 * launches MainActivity and accepts the first dialog shown, so the main screen is on top before
 * anything is taken away. Each test then follows the same order: break one requirement, run the
 * host so the app reacts, check which status groups are visible, press the screen's button and
 * check the request it sent. The three tests that restore the requirement then expect MainActivity
 * back on top.
 */
package com.assaabloy.stg.cliqconnect.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostScreens;
import stubs.HostSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The missing-requirements screen: it shows what is missing, its buttons ask the system, and it
 * goes back to the main screen once everything holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingRequirementsTest {

    private HostScreens host;

    @Before
    public void setUp() {
        // Every requirement holds here, so the launch below lands on the main screen with its
        // start dialog.
        HostSettings.ready();
        host = new HostScreens().launch(MainActivity.class);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click on the dialog take effect before a test changes any setting.
        host.run();
    }

    @Test
    public void bluetoothTurnedOffShowsItAndTheEnableButtonAsksTheSystem() {
        HostSettings.bluetooth(false);
        // The assertions below depend on the app having reacted to the change, which only happens
        // once the host runs.
        host.run();

        Activity screen = host.top();
        assertTrue(screen instanceof MissingRequirementsActivity);
        assertShown(screen, R.id.group_fragment_missing_requirements_bluetooth_not_ok);
        assertShown(screen, R.id.group_fragment_missing_requirements_location_ok);
        assertShown(screen, R.id.group_fragment_missing_requirements_cliq_device_service_ok);

        screen.findViewById(R.id.appCompatButton_fragment_missing_requirements_enable_bluetooth).performClick();
        host.run();
        // The last intent sent outside the app is the one the button just fired.
        Intent prompt = host.outside().get(host.outside().size() - 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        HostSettings.bluetooth(true);
        // Bluetooth is switched on before the result is delivered, so when the screen handles
        // RESULT_OK the requirement already holds.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, null);
        host.run();

        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void locationTurnedOffShowsItAndTheEnableButtonOpensTheLocationSettings() {
        HostSettings.location(false);
        host.run();

        Activity screen = host.top();
        assertTrue(screen instanceof MissingRequirementsActivity);
        assertShown(screen, R.id.group_fragment_missing_requirements_location_enabled_not_ok);
        // Only the location-enabled group fails here; the permission group is GONE because the
        // permission itself is still granted.
        assertEquals(View.GONE, screen.findViewById(R.id.group_fragment_missing_requirements_location_permission_not_ok).getVisibility());

        screen.findViewById(R.id.appCompatButton_fragment_missing_requirements_enable_location).performClick();
        host.run();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside().get(host.outside().size() - 1).getAction());
        HostSettings.location(true);
        // No activity result is delivered here: turning location on and running the host is enough
        // to bring the main screen back.
        host.run();

        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void permissionGrantedForegroundOnlyIsConfirmedInTheLimitedLocationQuestion() {
        HostSettings.permission(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // The permission is revoked and the current screen finished before a fresh launch, so the
        // missing permission is met at launch.
        host.top().finish();
        host.run();
        host.launch(MainActivity.class);

        Activity screen = host.top();
        assertTrue(screen instanceof MissingRequirementsActivity);
        assertShown(screen, R.id.group_fragment_missing_requirements_location_permission_not_ok);
        screen.findViewById(R.id.appCompatButton_fragment_missing_requirements_request_location_permission).performClick();
        // Answers the pending prompt for fine location through HostSettings, as the system prompt
        // would.
        HostSettings.answerPermissionPrompt(screen, Manifest.permission.ACCESS_FINE_LOCATION);
        host.run();

        // The grant leads to exactly one dialog, the limited-location question; confirming it must
        // return to MainActivity.
        assertEquals(1, host.dialogs().size());
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void permissionPromptDismissedLeavesThePermissionMissing() {
        HostSettings.permission(Manifest.permission.ACCESS_FINE_LOCATION, false);
        host.top().finish();
        host.run();
        host.launch(MainActivity.class);

        // A dismissed prompt answers with no permissions at all.
        Activity screen = host.top();
        screen.findViewById(R.id.appCompatButton_fragment_missing_requirements_request_location_permission).performClick();
        // Feeds the result straight to the screen with the request code its button used, so the
        // screen's own callback runs.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        host.run();

        // With an empty answer the permission group must stay visible.
        assertShown(screen, R.id.group_fragment_missing_requirements_location_permission_not_ok);
    }

    /**
     * Fails unless the view is VISIBLE; INVISIBLE and GONE both fail.
     */
    private static void assertShown(Activity screen, int groupId) {
        assertEquals(View.VISIBLE, screen.findViewById(groupId).getVisibility());
    }
}
