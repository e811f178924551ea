package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;
import com.assaabloy.stg.cliqconnect.main.details.BlePdDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.blepd.BlePdStandIn;

/** BLE PD details: the screen shows the PD's BLE firmware and the key in it. */
@RunWith(RobolectricTestRunner.class)
public class BlePdDetailsTest {

    @Test
    public void detailsShowThePdAndItsKey() {
        KeyJobsHost phone = new KeyJobsHost();
        BlePdStandIn pd = new BlePdStandIn(phone.app, "00:CC:11:22:33:66", "1.3.0", BlePdStandIn.standardKey());
        pd.advertise();
        phone.menu(R.id.item_menu_main_add);
        phone.runUntil(() -> !phone.rows().isEmpty());
        phone.row(0).performClick();
        phone.runUntil(() -> phone.rows().contains(List.of("PD", "00:CC:11:22:33:66", "Update")));

        phone.openDetails(1);

        assertTrue(phone.top() instanceof BlePdDetailsActivity);
        List<String> texts = phone.screenTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("00:CC:11:22:33:66", "1.3.0", "10.2.7", "12:STANDINMKS", "12:9", "KEY-0009", "95%")));
    }
}
