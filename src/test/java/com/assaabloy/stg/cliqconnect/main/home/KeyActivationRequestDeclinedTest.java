/*
 * A Robolectric test adds a simulated BLE key and inserts it in an activating cylinder, so the app
 * opens PinActivationActivity. The test backs out of that screen and then activates the key
 * through the row's actions menu, entering the PIN on the keypad.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.activation.PinActivationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** PIN activation from the menu after the user declined the key's own request for it. */
@RunWith(RobolectricTestRunner.class)
public class KeyActivationRequestDeclinedTest {

    @Test
    public void activationFromTheMenuWorksAfterTheKeysOwnRequestWasDeclined() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "123456");
        key.advertise();
        KeyJobsHost.haveKConnectOf(key);
        phone.addKey(key);

        key.insertInActivateCylinder();
        phone.runUntil(() -> phone.top() instanceof PinActivationActivity);
        // The back press is the decline; the menu is used only once MainActivity is on top again.
        phone.top().onBackPressed();
        phone.runUntil(() -> phone.top() instanceof MainActivity);

        assertTrue(phone.rowMenu(1, R.id.item_menu_actions_activate));
        // The same PIN the key was created with.
        phone.keypad("123456");
        // Passes only when the simulated key reports itself activated; runUntil keeps running the
        // host until then.
        phone.runUntil(key::isActivated);
    }
}
