package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.activation.PinActivationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** PIN activation: menu activate, the PIN on the keypad activates the key. */
@RunWith(RobolectricTestRunner.class)
public class KeyPinActivationTest {

    @Test
    public void pinOnTheKeypadActivatesTheKey() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();
        KeyJobsHost.haveKConnectOf(key);
        phone.addKey(key);

        assertTrue(phone.rowMenu(1, R.id.item_menu_actions_activate));
        assertTrue(phone.top() instanceof PinActivationActivity);
        phone.keypad("123456");
        phone.runUntil(key::isActivated);
        // The extra half second lets the keypad screen finish and the follow-up dialog appear
        // after the key is already activated.
        phone.run(500);

        assertFalse(phone.top() instanceof PinActivationActivity);
        // Biometrics are on: the code offers to store the PIN.
        assertTrue(phone.dialogTexts().contains(phone.app.getString(R.string.device_key_activation_pin_use_biometrics_title)));
        phone.pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue(phone.dialogTexts().isEmpty());
    }
}
