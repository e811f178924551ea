/*
 * Robolectric tests cover the licence agreement at first start: one dialog appears over
 * MainActivity and loads the EULA asset into a WebView. Its buttons either store the acceptance
 * and reveal the empty device list, or close the app without storing it. Acceptance is read back
 * through LicenseAgreementAcceptorFactory and carries across launches of the same HostScreens
 * host. setUp only makes the platform requirements hold and accepts nothing; each test answers the
 * dialog itself.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.home.db.LicenseAgreementAcceptorFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import stubs.HostScreens;
import stubs.HostSettings;

/**
 * First start of the app: the licence agreement comes up over the empty device list and is asked
 * until it is agreed to.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        HostSettings.ready();
    }

    @Test
    public void licenceAgreementIsAskedAtFirstStartAndIAgreeLeavesTheEmptyDeviceList() throws Exception {
        HostScreens host = new HostScreens().launch(MainActivity.class);

        AlertDialog dialog = licenceDialog(host);
        assertEquals("License agreement", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The WebView is found by walking the dialog's decor view, not by id.
        String page = shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("file:///android_asset/legal/CLIQ_Connect_EULA_Android_20160427.html", page);
        // The URL minus the asset prefix is the asset path; reading one byte proves it exists and
        // is not empty.
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets()
                .open(page.substring("file:///android_asset/".length()))) {
            assertTrue(asset.read() >= 0);
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        // Agreeing must close the dialog, persist the acceptance and show the empty state with its
        // add button.
        assertTrue(host.dialogs().isEmpty());
        assertTrue(new LicenseAgreementAcceptorFactory().get().hasBeenAccepted());
        assertEquals(View.VISIBLE, host.top().findViewById(android.R.id.empty).getVisibility());
        assertTrue(host.top().findViewById(R.id.empty_keys_add_button).isShown());
    }

    @Test
    public void agreementIsNotAskedAgainOnTheNextStart() {
        HostScreens host = new HostScreens().launch(MainActivity.class);
        licenceDialog(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.top().finish();
        host.run();
        // With its only screen finished the app has no top activity left.
        assertNull(host.top());

        // The same host launches again, so the acceptance stored at the first start must keep the
        // dialog away.
        host.launch(MainActivity.class);

        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void iDoNotAgreeClosesTheAppAndTheNextStartAsksAgain() {
        HostScreens host = new HostScreens().launch(MainActivity.class);

        licenceDialog(host).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();

        // Declining finishes the screen, leaving no top activity, and stores no acceptance.
        assertNull(host.top());
        assertFalse(new LicenseAgreementAcceptorFactory().get().hasBeenAccepted());
        host.launch(MainActivity.class);
        // Because nothing was stored, the next launch must show the dialog again.
        assertEquals(1, host.dialogs().size());
    }

    /**
     * Depth-first search returning the first WebView found, or null; for a view that is neither a
     * WebView nor a ViewGroup the loop ends at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog licenceDialog(HostScreens host) {
        // Fails unless exactly one dialog is open, then casts it, so a dialog that is not an
        // AlertDialog throws ClassCastException.
        assertEquals(1, host.dialogs().size());
        Dialog dialog = host.dialogs().get(0);
        return (AlertDialog) dialog;
    }
}
