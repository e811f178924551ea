package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.activation.PinActivationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** The PIN keypad's other outcomes: a wrong PIN with tries left, then the lock; forgot PIN. */
@RunWith(RobolectricTestRunner.class)
public class KeyPinActivationBranchesTest {

    @Test
    public void wrongPinsShowTriesLeftThenTheLock() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();
        KeyJobsHost.haveKConnectOf(key);
        phone.addKey(key);
        phone.rowMenu(1, R.id.item_menu_actions_activate);

        // The forgot-PIN button is on the keypad screen that the row's activate action opened, and
        // its dialog is dismissed before any PIN is typed.
        phone.screens.top().findViewById(R.id.appCompatButton_fragment_pin_forgot).performClick();
        phone.run(300);
        assertTrue(phone.dialogTexts().toString(), String.join(" ", phone.dialogTexts())
                .contains(phone.app.getString(R.string.device_key_activation_pin_forgot_info_part_1)));
        phone.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE);

        // The first wrong PIN leaves 4 tries, so the key starts with five: the loop expects 4, 3,
        // 2 and 1 in turn, passing the same number as both plural quantity and format argument.
        for (int triesLeft = 4; triesLeft > 0; triesLeft--) {
            phone.keypad("999999");
            String expected = phone.app.getResources().getQuantityString(
                    R.plurals.device_key_activation_pin_tries_left, triesLeft, triesLeft);
            phone.runUntil(() -> phone.dialogTexts().contains(expected));
            assertTrue(phone.dialogTexts().contains(phone.app.getString(R.string.device_key_activation_pin_invalid)));
            assertEquals(triesLeft, key.getPinTriesLeft());
            // Closing the error dialog lets the next keypad entry reach the keypad.
            phone.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        }
        // This fifth wrong PIN takes the count from 1 to 0, so the locked message replaces the
        // tries-left dialog.
        phone.keypad("999999");
        phone.runUntil(() -> phone.screenTexts().contains(phone.app.getString(R.string.device_key_activation_locked)));

        assertEquals(0, key.getPinTriesLeft());
        assertFalse(key.isActivated());
        assertFalse(phone.top() instanceof PinActivationActivity);
    }
}
