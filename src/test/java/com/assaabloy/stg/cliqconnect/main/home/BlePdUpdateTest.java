/*
 * A Robolectric test presses Update on the standard BLE PD's row and expects it to fail: the row
 * shows Error!, a dialog carries the unknown-error text and the code (APUL0), and the row then
 * returns to Update.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionManager;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blepd.BlePdStandIn;

/** BLE PD update: the licence check refuses this app; its error shows and the row leaves busy. */
@RunWith(RobolectricTestRunner.class)
public class BlePdUpdateTest {

    @Test
    public void updateEndsAtTheLicenceCheck() {
        KeyJobsHost phone = new KeyJobsHost();
        BlePdStandIn pd = phone.addBlePd();

        // Row 1 holds the PD; the click goes to its update button, not to the row.
        phone.row(1).findViewById(R.id.constraintLayout_button_update).performClick();
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "00:CC:11:22:33:66", "Error!")));

        List<String> dialog = phone.dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(phone.app.getString(R.string.error_unknown)));
        assertTrue(dialog.toString(), dialog.contains("(APUL0)"));
        // The second wait checks that the row recovers from the error by itself.
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "00:CC:11:22:33:66", "Update")));
        // The SDK connection manager must no longer report a running operation for the PD's
        // address.
        assertFalse(BleCliqPdConnectionManager.getInstance().get(new MacAddress(pd.address())).isOperationRunning());
    }
}
