/*
 * Tests the settings screen, reached from the main screen's menu, against stored settings. MKS URL
 * entries are validated, saved, kept after reopening and removed after a warning. The biometrics
 * checkbox turns on with a hint and turns off only after a question that clears stored PINs.
 * Clearing the cache removes directory-service entries, and the location status text follows the
 * background-location grant. setUp accepts the main screen's first dialog, and each test opens
 * settings through openSettings, reopening the screen where a value must be read again.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsData;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsDataManager;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import stubs.HostScreens;
import stubs.HostSettings;

/**
 * The settings screen, opened from the main screen's menu: MKS URLs, biometrics, cache and the
 * location permission status.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The MKS that the text 12:ACME names, used to read the stored URL back through
     * GeneralSettings.
     */
    private static final MksId MKS = new MksId(12, MksName.fromString("ACME"));

    private HostScreens host;

    @Before
    public void setUp() {
        HostSettings.ready();
        host = new HostScreens().launch(MainActivity.class);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void mksUrlIsAddedKeptAcrossStartsAndRemovedAfterItsWarning() {
        Activity settings = openSettings();
        // The URL is typed with a leading and a trailing space and must be stored without them.
        addMksUrl(settings, "12:ACME", " https://mks.example:443 ");

        assertTrue(host.dialogs().isEmpty());
        assertEquals("https://mks.example:443", new GeneralSettings().getRemoteUrl(MKS));
        // Finishing and reopening the screen shows that the list is rebuilt from the stored URL.
        settings.finish();
        settings = openSettings();
        ViewGroup list = settings.findViewById(R.id.linearLayout_fragment_settings_mks_urls_list);
        assertEquals(1, list.getChildCount());
        assertEquals("12:ACME", ((TextView) list.getChildAt(0).findViewById(R.id.listrow_settings_mks_url_mks_id)).getText().toString());
        assertEquals("https://mks.example:443", ((TextView) list.getChildAt(0).findViewById(R.id.listrow_settings_mks_url_url)).getText().toString());

        // Removing asks first and names the MKS in the warning; only the positive answer removes
        // the URL.
        list.getChildAt(0).findViewById(R.id.listrow_settings_mks_url_remove).performClick();
        host.run();
        AlertDialog warning = (AlertDialog) host.dialogs().get(0);
        assertEquals("Remove the URL of MKS 12:ACME?", ((TextView) warning.findViewById(android.R.id.text1)).getText().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        // Once its last entry is gone, the list view is hidden rather than left empty.
        assertEquals(View.GONE, list.getVisibility());
        assertNull(new GeneralSettings().getRemoteUrl(MKS));
    }

    @Test
    public void mksUrlDialogRefusesAnInvalidMksAnInvalidUrlAndAnMksAlreadyAdded() {
        Activity settings = openSettings();
        addMksUrl(settings, "12:ACME", "https://mks.example");

        // An MKS text without the 12: prefix is refused. The error is set on the MKS field alone
        // and the dialog stays open, so the test dismisses it.
        addMksUrl(settings, "ACME", "https://other.example");
        assertEquals("Invalid MKS ID.", mksDialogField(R.id.dialog_settings_mks_entry_mks).getError().toString());
        assertNull(mksDialogField(R.id.dialog_settings_mks_entry_url).getError());
        host.dialogs().get(0).dismiss();

        // A URL that does not parse is refused, with the error on the URL field alone.
        addMksUrl(settings, "13:OTHER", "not a url");
        assertEquals("Invalid URL.", mksDialogField(R.id.dialog_settings_mks_entry_url).getError().toString());
        assertNull(mksDialogField(R.id.dialog_settings_mks_entry_mks).getError());
        host.dialogs().get(0).dismiss();

        // An MKS already in the list is refused even when its URL is different.
        addMksUrl(settings, "12:ACME", "https://other.example");
        assertEquals("This MKS is already added.", mksDialogField(R.id.dialog_settings_mks_entry_mks).getError().toString());

        // None of the three refused entries reached the list or the stored settings.
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.linearLayout_fragment_settings_mks_urls_list)).getChildCount());
        assertEquals("https://mks.example", new GeneralSettings().getRemoteUrl(MKS));
        assertNull(new GeneralSettings().getRemoteUrl(new MksId(13, MksName.fromString("OTHER"))));
    }

    @Test
    public void biometricsTurnedOnAndOffAgainClearsTheStoredPinsAfterTheQuestion() throws Exception {
        // The shadow reports that biometrics can authenticate and the setting starts off, so the
        // checkbox must be shown unchecked.
        Context context = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        new BiometricsSettings().setShouldNotUseBiometrics();
        Activity settings = openSettings();
        CheckBox useBiometrics = settings.findViewById(R.id.fragment_settings_biometrics_checkbox);
        assertTrue(useBiometrics.isShown());
        assertFalse(useBiometrics.isChecked());

        // The first click turns biometrics on. Since no PIN is stored yet, a dialog says to
        // activate a key with its PIN first.
        useBiometrics.performClick();
        host.run();
        assertTrue(new BiometricsSettings().shouldUseBiometrics());
        assertEquals("Activate a key with its PIN first; biometrics can then be used for it.",
                ((TextView) host.dialogs().get(0).findViewById(R.id.textView_dialog_generic_text)).getText().toString());
        host.dialogs().get(0).dismiss();
        // Storing a PIN for one key address makes turning biometrics off ask before removing it.
        BiometricsDataManager.getInstance().storeData("00:CC:11:22:33:44", new BiometricsData("1234"));

        // The second click leaves the box checked while the question is open. Only the positive
        // answer unchecks it, turns the setting off and removes all stored PIN data.
        useBiometrics.performClick();
        host.run();
        assertTrue(useBiometrics.isChecked());
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        assertFalse(useBiometrics.isChecked());
        assertFalse(new BiometricsSettings().shouldUseBiometrics());
        assertFalse(BiometricsDataManager.getInstance().hasAnyData());
    }

    @Test
    public void clearCacheEmptiesTheDirectoryServiceCacheAndSaysSo() {
        // One entry under the ds_cache. prefix and one unrelated key show that clearing removes
        // the first and keeps the second.
        CliqCache.getInstance().setData("ds_cache.12:ACME:cwmUrl", "https://cwm.example");
        CliqCache.getInstance().setData("other", "kept");
        Activity settings = openSettings();

        settings.findViewById(R.id.appCompatButton_fragment_settings_cache_clear).performClick();
        host.run();

        assertNull(CliqCache.getInstance().getData("ds_cache.12:ACME:cwmUrl"));
        assertEquals("kept", CliqCache.getInstance().getData("other"));
        assertEquals("The cache was cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPermissionStatusFollowsTheBackgroundGrantAndItsButtonOpensTheAppSettings() {
        Activity settings = openSettings();
        TextView status = settings.findViewById(R.id.textView_fragment_settings_location_permission_status);
        // Without the background grant, the status reads as allowed only while in use.
        assertEquals("Allowed only while in use", status.getText().toString());

        settings.findViewById(R.id.appCompatButton_fragment_settings_location_permission_view).performClick();
        host.run();
        // The last intent sent out of the app is the one the button just started: the system
        // settings page for this package's details.
        Intent intent = host.outside().get(host.outside().size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.fromParts("package", context().getPackageName(), null), intent.getData());
        // The background grant is set and the screen reopened, so the status is read again.
        HostSettings.permission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        settings.finish();

        settings = openSettings();
        status = settings.findViewById(R.id.textView_fragment_settings_location_permission_status);
        assertEquals("Allowed all the time", status.getText().toString());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs pending work, picks the settings item from the top activity's options menu and returns
     * the settings activity. The test fails if either step does not happen.
     */
    private Activity openSettings() {
        host.run();
        assertTrue(shadowOf(host.top()).clickMenuItem(R.id.item_menu_main_settings));
        host.run();
        assertTrue(host.top() instanceof SettingsActivity);
        return host.top();
    }

    /**
     * Clicks the add button, fills both fields of the dialog it opens and presses its positive
     * button. When the input is refused, the dialog stays open for the caller to check and
     * dismiss.
     */
    private void addMksUrl(Activity settings, String mks, String url) {
        settings.findViewById(R.id.appCompatImageButton_fragment_settings_mks_urls_add).performClick();
        host.run();
        mksDialogField(R.id.dialog_settings_mks_entry_mks).setText(mks);
        mksDialogField(R.id.dialog_settings_mks_entry_url).setText(url);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /**
     * Finds a field in the first open dialog, which is the MKS entry dialog while it is the only
     * dialog open.
     */
    private EditText mksDialogField(int id) {
        Dialog dialog = host.dialogs().get(0);
        return dialog.findViewById(id);
    }
}
