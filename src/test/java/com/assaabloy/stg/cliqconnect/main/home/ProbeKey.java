package com.assaabloy.stg.cliqconnect.main.home;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.KeyJobsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.StandIns;
import stubs.blekey.BleKeyStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProbeKey {

    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        KeyJobsHost phone = new KeyJobsHost();
        BleKeyStandIn key = StandIns.bringUpNearby(phone.app);
        phone.addKey(key);
        System.out.println("PROBE rows " + phone.rows() + " received " + key.getReceived());
        phone.row(1).findViewById(R.id.listrow_detailed_key_container_top).performClick();
        phone.run(500);
        List<String> t = new ArrayList<>();
        KeyJobsHost.texts(phone.top().getWindow().getDecorView(), t);
        System.out.println("PROBE details " + phone.top() + " " + t);
        phone.top().finish();
        phone.run(500);
        phone.row(1).findViewById(R.id.constraintLayout_button_update).performClick();
        phone.run(500);
        System.out.println("PROBE during update rows " + phone.rows());
        phone.run(5000);
        System.out.println("PROBE after update dialogs " + phone.dialogTexts() + " rows " + phone.rows());
    }
}
