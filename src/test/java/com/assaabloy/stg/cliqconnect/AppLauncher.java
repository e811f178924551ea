/*
 * Starts MainActivity inside Robolectric under host settings taken from system properties, can
 * press through the first dialogs or the add-device button, then prints the visible screen and
 * saves a PNG of it. Host settings and devices are set before launch so that the first screen
 * already sees them. After each click the host's queued work runs before anything is read.
 * Printing and the screenshot both start from the top activity's decor view, with any open dialogs
 * drawn over it.
 */
package com.assaabloy.stg.cliqconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.assaabloy.stg.cliqconnect.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliqconnect.main.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import stubs.HostScreens;
import stubs.HostServices;
import stubs.HostSettings;
import stubs.StandIns;
import stubs.usbpd.UsbPdStandIn;

/**
 * Starts the app in its host (Robolectric) as Android does, prints the screen and saves a screenshot.
 * Run: mvn -o test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Daccept] [-Dbluetooth=off] [-Ddevices] [-Dadd]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws IOException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("App: " + app.getClass().getName() + " created from the manifest");
        // Bluetooth and location default to on; only the exact value "off" turns them off.
        HostSettings.bluetooth(!"off".equals(System.getProperty("bluetooth")));
        HostSettings.location(!"off".equals(System.getProperty("location")));
        // The fine-location permission is granted unless the property is exactly "denied".
        HostSettings.permission(Manifest.permission.ACCESS_FINE_LOCATION, !"denied".equals(System.getProperty("permission")));
        // Any value of the property turns this on, even an empty one as set by a bare -Ddevices.
        if (System.getProperty("devices") != null) {
            StandIns.bringUpNearby(app);
            UsbPdStandIn.attach(app);
            System.out.println("Devices: stand-ins nearby (stubs.StandIns) and a USB PD attached (stubs.usbpd.UsbPdStandIn)");
        }
        HostScreens host = new HostScreens().launch(MainActivity.class);

        if (System.getProperty("accept") != null) {
            // Each open dialog's positive button is pressed, and host.run lets the work that the
            // press starts finish before the next dialog.
            for (Dialog dialog : host.dialogs()) {
                Button agree = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                System.out.println("Pressing \"" + agree.getText() + "\"");
                agree.performClick();
                host.run();
            }
        }

        // The add button is pressed only when no dialog is left over the screen.
        if (System.getProperty("add") != null && host.dialogs().isEmpty()) {
            System.out.println("Pressing \"Add device\"");
            host.top().findViewById(R.id.empty_keys_add_button).performClick();
            // Thirty steps of 100 ms, about 3 s: sleep gives real threads wall time, and idleFor
            // moves the main looper's clock by the same amount.
            for (int step = 0; step < 30; step++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                host.run();
            }
        }

        Activity top = host.top();
        // HostServices.get returns null once the service is not running.
        System.out.println("Device service running: " + (HostServices.get(CliqDeviceService.class) != null));
        System.out.println("Screen: " + top.getClass().getSimpleName() + ", title \"" + top.getTitle() + "\"");
        print(top.getWindow().getDecorView(), "  ");
        for (Dialog dialog : host.dialogs()) {
            System.out.println("Dialog up:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        // The screenshot property sets the path; without it the file goes to buildDir, or
        // "target", under the name app-screen.png.
        File png = new File(System.getProperty("screenshot",
                System.getProperty("buildDir", "target") + "/app-screen.png")).getAbsoluteFile();
        screenshot(top, host.dialogs(), png);
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with all of its children, because the method
        // returns before recursing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views print their text, with buttons marked; empty text views print nothing but are
        // still searched for children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "[button] " : "";
            System.out.println(indent + kind + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "[page] " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println(indent + "[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            // Children use the same indent, so the output is a flat list in drawing order rather
            // than a tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(Activity top, List<Dialog> dialogs, File png) throws IOException {
        View decor = top.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs) {
            View window = dialog.getWindow().getDecorView();
            // Each dialog dims everything drawn before it with black at alpha 0x99 (153 of 255).
            canvas.drawARGB(0x99, 0, 0, 0);
            canvas.save();
            // The dialog is centred: with the 360dp xhdpi configuration the screen is 720 pixels
            // wide, so a 600-pixel dialog starts at x = 60.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // Creates the output folder, such as the default target directory, if it does not exist
        // yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
