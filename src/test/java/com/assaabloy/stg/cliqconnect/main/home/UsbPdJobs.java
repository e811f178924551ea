package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionManager;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.details.UsbPdDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.HostScreens;
import stubs.usbpd.UsbPdStandIn;

/**
 * USB PD jobs from the main screen against the USB PD stand-in: attach, update, detach, details;
 * and the branches they rest on (no key in the PD, USB access refused).
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPdJobs {

    private static final String SERIAL = "PD-0001";

    private final HostScreens host = new HostScreens();
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch(MainActivity.class);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void attachedPdIsGrantedAccessAndListedWithTheKeyInIt() {
        UsbPdStandIn pd = UsbPdStandIn.attach(app);

        runUntil(() -> keyIn(SERIAL) != null);

        assertEquals(1, pd.getPermissionRequests());
        assertEquals(Arrays.asList("REQ_VER", "RD_MARKING", "RD_KEY_STATUS"), pd.getReceived().subList(0, 3));
        assertEquals(app.getString(R.string.generic_mpd_short),
                ((TextView) row(SERIAL).findViewById(R.id.listrow_detailed_key_container_name)).getText().toString());
        CliqKey key = keyIn(SERIAL);
        assertEquals("KEY-0007", key.getMarking());
        assertEquals(12, key.getCliqIdentity().getGr());
        assertEquals(7, key.getCliqIdentity().getUid());
        assertEquals(new Version(3, 4, 2), usbPd().getPdFirmwareVersion());
    }

    @Test
    public void updateEndsAtTheLicenceCheckWithItsErrorAndTheRowLeavesBusy() {
        UsbPdStandIn.attach(app);
        runUntil(() -> row(SERIAL) != null && buttonText(row(SERIAL)).equals(app.getString(R.string.action_update)));
        host.dialogs().forEach(Dialog::dismiss);

        row(SERIAL).findViewById(R.id.constraintLayout_button_update).performClick();
        runUntil(() -> usbPd().getStatus() == AbstractKeyContainer.State.ERROR);

        assertEquals(app.getString(R.string.generic_error) + "!", buttonText(row(SERIAL)));
        String shown = dialogText();
        System.out.println("DIALOG " + shown);
        assertTrue(shown, shown.contains(app.getString(R.string.error_unknown)));
        runUntil(() -> usbPd().getStatus() == AbstractKeyContainer.State.IDENTIFIED);
        assertFalse(UsbCliqPdConnectionManager.getInstance().get(SERIAL).isOperationRunning());
        assertEquals(app.getString(R.string.action_update), buttonText(row(SERIAL)));
    }

    @Test
    public void detachedPdLeavesTheList() {
        UsbPdStandIn pd = UsbPdStandIn.attach(app);
        runUntil(() -> row(SERIAL) != null);

        pd.detach();
        runUntil(() -> usbPd() == null);

        assertNull(row(SERIAL));
    }

    @Test
    public void detailsScreenShowsThePdAndItsKey() {
        UsbPdStandIn.attach(app);
        runUntil(() -> keyIn(SERIAL) != null && row(SERIAL) != null);

        row(SERIAL).findViewById(R.id.button_listrow_detailed_key_container).performClick();
        host.run();

        Activity details = host.top();
        assertTrue(details instanceof UsbPdDetailsActivity);
        assertEquals(SERIAL, text(details, R.id.fragment_details_marking));
        assertEquals("3.4.2", text(details, R.id.textView_fragment_details_device_firmware_value));
        assertEquals("10.2.7", text(details, R.id.textView_fragment_details_key_asic_firmware_value));
        assertEquals("12:STANDINMKS", text(details, R.id.fragment_details_mks_id_value));
        assertEquals("12:7", text(details, R.id.textView_fragment_details_key_id_value));
        assertEquals("KEY-0007", text(details, R.id.textView_fragment_details_marking));
        assertEquals("80%", text(details, R.id.textView_key_details_battery_level_value));
    }

    @Test
    public void pdWithoutKeyAsksForOne() {
        UsbPdStandIn pd = new UsbPdStandIn(app, SERIAL, new Version(3, 4, 2), null, true);
        pd.attach();

        runUntil(() -> row(SERIAL) != null && usbPd().getStatus() == AbstractKeyContainer.State.IDENTIFYING);

        assertEquals(app.getString(R.string.generic_insert_key) + "...", buttonText(row(SERIAL)));
        assertNull(keyIn(SERIAL));
        assertEquals(new Version(3, 4, 2), usbPd().getPdFirmwareVersion());
    }

    @Test
    public void refusedUsbAccessLeavesThePdUnlisted() {
        UsbPdStandIn pd = new UsbPdStandIn(app, SERIAL, new Version(3, 4, 2), UsbPdStandIn.Key.standard(), false);
        pd.attach();

        runUntil(() -> pd.getPermissionRequests() == 1);
        idle(2000);

        assertNull(usbPd());
        assertNull(row(SERIAL));
        assertTrue(pd.getReceived().isEmpty());
    }

    private static UsbPd usbPd() {
        return UsbPdRepositoryFactory.getRepository().get(SERIAL);
    }

    private static CliqKey keyIn(String serialNumber) {
        UsbPd usbPd = UsbPdRepositoryFactory.getRepository().get(serialNumber);
        return usbPd == null ? null : usbPd.getCliqKey();
    }

    private View row(String serialNumber) {
        RecyclerView list = host.top().findViewById(android.R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView marking = list.getChildAt(i).findViewById(R.id.listrow_detailed_key_container_marking);
            if (marking != null && serialNumber.contentEquals(marking.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String buttonText(View row) {
        return ((TextView) row.findViewById(R.id.textView_button_update)).getText().toString();
    }

    private String dialogText() {
        StringBuilder text = new StringBuilder();
        for (Dialog dialog : host.dialogs()) {
            collectText(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the host, the app's threads and the stand-in run, 50 ms of the app's clock a turn. */
    private void runUntil(BooleanSupplier done) {
        for (int turn = 0; !done.getAsBoolean(); turn++) {
            if (turn > 400) {
                fail("The app did not get there in 20 s of its time.");
            }
            idle(50);
        }
    }

    private void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
