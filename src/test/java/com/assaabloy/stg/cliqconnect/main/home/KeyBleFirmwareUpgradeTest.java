/*
 * A Robolectric test starts a BLE firmware upgrade on a simulated key at version 2.4.0 and records
 * the percentages shown in the progress dialog while it runs. It then checks that the key ends at
 * 2.5.0, that the app connects again and that the details show 2.5.0 (SN42).
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.blekey.BleKeyStandIn;

/** BLE firmware upgrade: menu upgrade_ble_fw, OAD over the shipped image; the key reports 2.5.0. */
@RunWith(RobolectricTestRunner.class)
public class KeyBleFirmwareUpgradeTest {

    @Test
    public void keyTakesTheImageBlockByBlock() {
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = new BleKeyStandIn(phone.app, "00:CC:11:22:33:44", "KEY-0042", "STANDINMKS", 12, 42,
                BleKeyStandIn.defaultKConnect(), "123456", false, 16, "10.2.7", "2.4.0");
        key.advertise();
        phone.addKey(key);

        assertTrue(phone.rowMenu(1, R.id.item_menu_actions_upgrade_ble_fw));
        phone.pressDialog(DialogInterface.BUTTON_POSITIVE);
        List<Integer> progress = new ArrayList<>();
        Pattern percent = Pattern.compile("(\\d+)%");
        // Polls in 100 ms steps, at most 300 times, until the key reports 2.5.0.
        for (int i = 0; i < 300 && !"2.5.0".equals(key.getBleFirmwareVersion()); i++) {
            phone.run(100);
            Matcher matcher = percent.matcher(phone.dialogTexts().toString());
            // Records a percentage only when it differs from the last one, so the shown values 10,
            // 10, 25 record as 10, 25.
            if (matcher.find() && (progress.isEmpty() || progress.get(progress.size() - 1) != Integer.parseInt(matcher.group(1)))) {
                progress.add(Integer.parseInt(matcher.group(1)));
            }
        }
        // The key restarts with the new image; the app connects again and reads it.
        int connectionsDuringUpgrade = key.getConnections();
        // A connection count above the one taken at the end of the upgrade shows a new connection
        // after the restart.
        phone.runUntil(() -> key.getConnections() > connectionsDuringUpgrade && key.isConnected()
                && phone.rows().get(1).contains("KEY-0042") && phone.rows().get(1).contains("Update"));

        assertEquals("2.5.0", key.getBleFirmwareVersion());
        // The dialog must have shown at least two distinct values and risen from the first to the
        // last.
        assertTrue(progress.toString(), progress.size() >= 2 && progress.get(0) < progress.get(progress.size() - 1));
        phone.openDetails(1);
        // The details show the new BLE firmware version together with SN42, matching the 42 passed
        // to the key's constructor.
        assertTrue(phone.screenTexts().toString(), phone.screenTexts().contains("2.5.0 (SN42)"));
    }
}
