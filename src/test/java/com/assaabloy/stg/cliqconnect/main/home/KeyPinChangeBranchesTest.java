package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.activation.PinChangeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** PIN change checks on the phone: a new PIN equal to the current one, a confirmation that differs. */
@RunWith(RobolectricTestRunner.class)
public class KeyPinChangeBranchesTest {

    @Test
    public void sameAsOldAndMismatchAreRefusedBeforeTheKeyIsAsked() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();
        KeyJobsHost.haveKConnectOf(key);
        phone.addKey(key);
        phone.openDetails(1);
        phone.menu(R.id.item_menu_actions_change_pin);

        // The current PIN is typed, then the same value as the new PIN. The refusal may appear in
        // a dialog or on the screen, so both texts are searched.
        phone.keypad("123456");
        phone.keypad("123456");
        phone.run(300);
        assertTrue(phone.dialogTexts().toString() + phone.screenTexts(), (phone.dialogTexts().toString() + phone.screenTexts())
                .contains(phone.app.getString(R.string.device_key_activation_pin_change_same_as_old)));

        // The flow now takes a new PIN and its confirmation, and 654321 against 111111 must be
        // refused as a mismatch.
        phone.keypad("654321");
        phone.keypad("111111");
        phone.run(300);
        assertTrue((phone.dialogTexts().toString() + phone.screenTexts())
                .contains(phone.app.getString(R.string.device_key_activation_pin_change_new_incorrect)));

        assertTrue(phone.top() instanceof PinChangeActivity);
        assertEquals("123456", key.getPin());
        // Only the marking and status reads reached the key, so neither refusal sent it anything.
        assertEquals(java.util.List.of("RD_MARKING", "RD_KEY_STATUS"), key.getReceived());
    }
}
