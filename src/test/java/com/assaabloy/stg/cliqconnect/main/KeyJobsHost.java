package com.assaabloy.stg.cliqconnect.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.HostScreens;
import stubs.blekey.BleKeyStandIn;
import stubs.blepd.BlePdStandIn;

/** The phone for the key job tests: the app started from the launcher, with Bluetooth and location on. */
public final class KeyJobsHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final HostScreens screens;

    public KeyJobsHost() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screens = new HostScreens().launch(MainActivity.class);
        for (Dialog dialog : screens.dialogs()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        run(1000);
    }

    public Activity top() {
        return screens.top();
    }

    /** Lets the phone and the devices run for this long (the clock moves on). */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            step();
        }
    }

    /** Runs until the condition holds, at most 30 s of the phone's time. */
    public void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached; screen " + top() + " " + (top() == null ? "" : screenTexts())
                    + ", dialogs " + dialogTexts());
        }
    }

    /** 100 ms of the phone's time: the SDK's threads catch up before and after the clock moves. */
    private void step() {
        idleBackground();
        screens.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idleBackground();
        screens.run();
    }

    private static void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Picks an item of the top screen's options menu; false if the screen does not offer it. */
    public boolean menu(int itemId) {
        top().invalidateOptionsMenu();
        run(100);
        android.view.Menu menu = shadowOf(top()).getOptionsMenu();
        if (menu != null && menu.findItem(itemId) != null
                && (!menu.findItem(itemId).isVisible() || !menu.findItem(itemId).isEnabled())) {
            return false;
        }
        shadowOf(top()).clickMenuItem(itemId);
        run(200);
        return true;
    }

    /** Opens the details screen of the key in the main list's row. */
    public void openDetails(int row) {
        row(row).findViewById(R.id.listrow_detailed_key_container_top).performClick();
        run(300);
    }

    /** The rows of the top screen's list, each as its visible texts. */
    public List<List<String>> rows() {
        RecyclerView list = top().findViewById(android.R.id.list);
        if (list == null) {
            return new ArrayList<>();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            rows.add(texts);
        }
        return rows;
    }

    public View row(int index) {
        rows();
        return ((RecyclerView) top().findViewById(android.R.id.list)).getChildAt(index);
    }

    /** A row's overflow menu: opens it and picks the item (false if the item is not offered). */
    public boolean rowMenu(int index, int itemId) {
        row(index).findViewById(R.id.listrow_detailed_key_container_overflow_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        if (!item.isVisible() || !item.isEnabled()) {
            return false;
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        run(200);
        return true;
    }

    /** Presses a dialog's button (AlertDialog.BUTTON_POSITIVE...) or a view of it by id. */
    public void pressDialog(int which) {
        Dialog dialog = screens.dialogs().get(screens.dialogs().size() - 1);
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : dialog.findViewById(which);
        button.performClick();
        run(200);
    }

    /** Menu add, then the key's row on the discovery screen: the key is paired and selected. */
    public void addKey(BleKeyStandIn key) {
        menu(R.id.item_menu_main_add);
        runUntil(() -> !rows().isEmpty());
        row(0).performClick();
        runUntil(() -> top() instanceof MainActivity && rows().toString().contains(key.getMarking()));
    }

    /** Texts of the top screen. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        texts(top().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Enters digits on the PIN keypad of the top screen. */
    public void keypad(String digits) {
        int[] ids = {R.id.fragment_pin_digit_0, R.id.fragment_pin_digit_1, R.id.fragment_pin_digit_2,
                R.id.fragment_pin_digit_3, R.id.fragment_pin_digit_4, R.id.fragment_pin_digit_5,
                R.id.fragment_pin_digit_6, R.id.fragment_pin_digit_7, R.id.fragment_pin_digit_8,
                R.id.fragment_pin_digit_9};
        for (char digit : digits.toCharArray()) {
            top().findViewById(ids[digit - '0']).performClick();
            run(100);
        }
    }

    /** Adds a BLE PD stand-in from the add-device screen and lets the app's first update of it end at the licence check. */
    public BlePdStandIn addBlePd() {
        BlePdStandIn pd = new BlePdStandIn(app, "00:CC:11:22:33:66", "1.3.0", BlePdStandIn.standardKey());
        pd.advertise();
        menu(R.id.item_menu_main_add);
        runUntil(() -> !rows().isEmpty());
        row(0).performClick();
        runUntil(() -> dialogTexts().contains("(APUL0)"));
        screens.dialogs().forEach(Dialog::dismiss);
        runUntil(() -> rows().contains(List.of("PD", "00:CC:11:22:33:66", "Update")));
        return pd;
    }

    /** The kConnect that a licensed key update delivers from the server, kept as the app keeps it. */
    public static void haveKConnectOf(BleKeyStandIn key) {
        new KConnectStorage(CliqCache.getInstance()).put(key.getIdentity(), CliqAesKey.fromBytes(key.getKConnect()));
    }

    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : screens.dialogs()) {
            texts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
