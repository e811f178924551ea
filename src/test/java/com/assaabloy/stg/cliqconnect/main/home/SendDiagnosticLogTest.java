/*
 * Launches the main screen, accepts its first dialog and picks the send-diagnostic-log menu item.
 * It then inspects the intent the app sends outside: a chooser wrapping an ACTION_SEND mail intent
 * whose attachment is a FileProvider URI. The file behind that URI, in the cache directory's
 * shared folder, must contain the logged name of the menu handler.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.stg.cliqconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.HostScreens;
import stubs.HostSettings;

/**
 * The main menu's "send diagnostic log" hands the mail app the log that FileLogger wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDiagnosticLogTest {

    @Test
    public void menuOpensTheMailChooserWithTheLogAttached() throws Exception {
        HostSettings.ready();
        // The first dialog shown at launch is accepted with its positive button before the menu is
        // used.
        HostScreens host = new HostScreens().launch(MainActivity.class);
        ((AlertDialog) host.dialogs().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();

        assertTrue(shadowOf(host.top()).clickMenuItem(R.id.item_menu_main_send_diagnostic_log));
        // Polls at most 100 times, 50 ms apart (about five seconds), running the host between
        // sleeps, until an intent has been sent outside the app.
        for (int i = 0; i < 100 && host.outside().isEmpty(); i++) {
            Thread.sleep(50);
            host.run();
        }

        Intent chooser = host.outside().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send log with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("CLIQ Connect diagnostic log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.assaabloy.stg.cliqconnect.fileprovider", log.getAuthority());
        // The URI path /shared/cliq_connect.log maps to shared/cliq_connect.log under the cache
        // directory, which is read next.
        assertEquals("/shared/cliq_connect.log", log.getPath());
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/cliq_connect.log");
        String text = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("onOptionsItemSelected"));
    }
}
