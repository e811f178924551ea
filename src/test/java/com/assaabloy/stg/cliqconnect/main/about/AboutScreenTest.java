/*
 * Robolectric tests open the about screen through the main screen's options menu and check its
 * list: a header with the version, two legal pages shown in a dialog with a WebView, an entry
 * opening the OSS licence list, and developer options reached by clicking the header. setUp puts
 * the app on MainActivity with the start dialog accepted; openAbout and openDeveloperOptions build
 * on that state and each returns the activity then on top. assertPage checks one legal entry and
 * dismisses its dialog, so the next call again finds its own dialog at index 0.
 */
package com.assaabloy.stg.cliqconnect.main.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.cliq.sdk.core.backend.directoryservice.DirectoryServiceConfig;
import com.assaabloy.stg.cliqconnect.DirectoryServiceUrlStorage;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;
import com.assaabloy.stg.cliqconnect.main.settings.SettingsActivity;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import stubs.HostScreens;
import stubs.HostSettings;

/**
 * The about screen, opened from the main screen's menu: version, legal pages, OSS licences, and
 * the developer options behind three taps on its header.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /**
     * Directory service address that choosing the staging radio button must make current and
     * persist.
     */
    private static final String STAGING = "https://staging-directory.example:443/";

    private HostScreens host;

    @Before
    public void setUp() {
        HostSettings.ready();
        host = new HostScreens().launch(MainActivity.class);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void aboutShowsTheVersionTheLegalPagesAndTheOssLicences() throws Exception {
        Activity about = openAbout();
        ListView list = about.findViewById(R.id.fragment_about_listview);
        assertEquals("About", about.getTitle().toString());
        // Compared exactly, so the expected text must change whenever the app's version name or
        // code does.
        assertEquals("Version 3.0.2 (230300019)",
                ((TextView) header(list).findViewById(R.id.fragment_about_appversion_label)).getText().toString());

        assertPage(list, 1, "License agreement", "legal/CLIQ_Connect_EULA_Android_20160427.html");
        assertPage(list, 2, "Privacy policy", "legal/CLIQ_Connect_Privacy_Policy_20160414.html");

        // Position 3, after the header at 0 and the legal pages at 1 and 2, opens the OSS licence
        // menu.
        list.performItemClick(null, 3, 3);
        host.run();
        Activity licences = host.top();
        assertTrue(licences instanceof OssLicensesMenuActivity);
        assertEquals("Third-party licenses", licences.getTitle().toString());
        // The library list is taken as the first child of the content view and must hold more than
        // one entry.
        ListView libraries = (ListView) ((ViewGroup) licences.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(libraries.getAdapter().getCount() > 1);
    }

    @Test
    public void developerOptionsKeepTheChosenDirectoryService() {
        Activity options = openDeveloperOptions();
        RadioButton staging = options.findViewById(R.id.radioButton_fragment_developer_options_ds_staging);

        staging.performClick();
        host.run();

        // The choice is checked in two places: the SDK's current directory service config and the
        // shared preferences named __ds__, read through DirectoryServiceUrlStorage.
        assertTrue(DirectoryServiceConfig.getInstance().isCurrentUrl(STAGING));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(STAGING, new DirectoryServiceUrlStorage(context.getSharedPreferences("__ds__", Context.MODE_PRIVATE)).get());
        // The options screen and the screen beneath it are finished, so reopening builds the
        // options screen fresh and its radio state must come from storage.
        options.finish();
        host.run();
        host.top().finish();
        host.run();
        options = openDeveloperOptions();
        assertTrue(((RadioButton) options.findViewById(R.id.radioButton_fragment_developer_options_ds_staging)).isChecked());
        assertFalse(((RadioButton) options.findViewById(R.id.radioButton_fragment_developer_options_ds_prod)).isChecked());
    }

    private Activity openAbout() {
        assertTrue(shadowOf(host.top()).clickMenuItem(R.id.item_menu_main_about));
        host.run();
        assertTrue(host.top() instanceof AboutActivity);
        return host.top();
    }

    private Activity openDeveloperOptions() {
        ListView list = openAbout().findViewById(R.id.fragment_about_listview);
        // Clicks the header exactly as many times as AboutActivity requires, and runs the host
        // only after the last click.
        for (int i = 0; i < AboutActivity.NUMBER_OF_CLICKS_FOR_DEV_OPTIONS; i++) {
            header(list).performClick();
        }
        host.run();
        assertTrue(host.top() instanceof SettingsActivity);
        return host.top();
    }

    private static View header(ListView list) {
        // getView with a null convertView builds a new view for position 0 from the about screen's
        // own adapter.
        return list.getAdapter().getView(0, null, list);
    }

    private void assertPage(ListView list, int position, String title, String asset) throws Exception {
        // Clicks the row by position, passing the position as its id.
        list.performItemClick(null, position, position);
        host.run();
        Dialog dialog = host.dialogs().get(0);
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        WebView page = dialog.findViewById(R.id.webView_dialogDocument_content);
        // The page must be loaded from the app's assets under the given path.
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        // Reading one byte proves the asset ships and is not empty.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            assertTrue(in.read() >= 0);
        }
        // Dismissing and running the host clears the dialog so the next assertPage finds its own
        // dialog first.
        dialog.dismiss();
        host.run();
    }
}
