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

/** PIN change from the key's details: current PIN, new PIN, confirmation; the key takes it. */
@RunWith(RobolectricTestRunner.class)
public class KeyPinChangeTest {

    @Test
    public void keyTakesTheNewPin() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();
        KeyJobsHost.haveKConnectOf(key);
        phone.addKey(key);
        phone.openDetails(1);

        assertTrue(phone.menu(R.id.item_menu_actions_change_pin));
        assertTrue(phone.top() instanceof PinChangeActivity);
        phone.keypad("123456");
        phone.keypad("654321");
        phone.keypad("654321");
        phone.runUntil(() -> "654321".equals(key.getPin()));
        phone.run(500);

        assertEquals("654321", key.getPin());
        // On failure the message shows the screen and dialog texts, which tell what kept the
        // change screen open.
        assertTrue(String.join(" ", phone.screenTexts()) + phone.dialogTexts(),
                !(phone.top() instanceof PinChangeActivity));
    }
}
