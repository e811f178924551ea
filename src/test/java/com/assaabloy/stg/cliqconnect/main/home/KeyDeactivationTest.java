/*
 * A Robolectric test adds a simulated key created as activated and picks deactivate from its row
 * menu. It waits for the key to report itself deactivated, then checks that the key received
 * SET_ACTIVATION and that the menu no longer offers deactivation.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blekey.BleKeyStandIn;

/** Deactivation: menu deactivate on an activated key; the key reports deactivated. */
@RunWith(RobolectricTestRunner.class)
public class KeyDeactivationTest {

    @Test
    public void activatedKeyIsDeactivated() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "KEY-0042", "STANDINMKS", 12, 42,
                BleKeyStandIn.defaultKConnect(), "123456", true, 16, "10.2.7", "2.5.0");
        key.advertise();
        KeyJobsHost.haveKConnectOf(key);
        phone.addKey(key);
        assertTrue(key.isActivated());

        assertTrue(phone.rowMenu(1, R.id.item_menu_actions_deactivate));
        phone.runUntil(() -> !key.isActivated());
        // An extra 1000 ms lets the app refresh the row before its menu is checked.
        phone.run(1000);

        assertTrue(key.getReceived().contains("SET_ACTIVATION"));
        // The deactivate item must no longer be handled now that the key is deactivated.
        assertFalse(phone.rowMenu(1, R.id.item_menu_actions_deactivate));
    }
}
