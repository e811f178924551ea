/*
 * A Robolectric test adds the standard BLE PD, removes it from its details screen through the
 * actions menu and its confirmation dialog, and checks that the app drops it from the list, from
 * SelectedBlePdDatabase and from the connection.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBlePdDatabase;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.blepd.BlePdStandIn;

/** Remove a BLE PD: menu remove on its details, with its confirmation; it leaves the list and the kept selection. */
@RunWith(RobolectricTestRunner.class)
public class BlePdRemoveTest {

    @Test
    public void pdLeavesListAndSelection() {
        KeyJobsHost phone = new KeyJobsHost();
        BlePdStandIn pd = phone.addBlePd();

        phone.openDetails(1);
        // menu must report the item as handled, and the remove must ask for confirmation before
        // anything happens.
        assertTrue(phone.menu(R.id.item_menu_actions_remove));
        assertFalse(phone.dialogTexts().isEmpty());
        phone.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the return to MainActivity and the address being gone from every row.
        phone.runUntil(() -> phone.top() instanceof MainActivity && !phone.rows().toString().contains("00:CC:11:22:33:66"));

        assertFalse(new SelectedBlePdDatabase().contains("00:CC:11:22:33:66"));
        // The simulated PD must also see the link closed.
        assertFalse(pd.isConnected());
    }
}
