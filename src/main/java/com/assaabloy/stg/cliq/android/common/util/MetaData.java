/*
 * Collects app, screen, Android build and OS details into readable strings, and getAllInfo joins
 * them into one multi-line report. App version and screen size go through ContextProvider, so
 * ContextProvider.setApplication must have run before those calls. The other values are read
 * directly from android.os.Build constants and system properties.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Locale;

public final class MetaData {

    private static final String RELEASE_CODENAME = "REL";
    private static final String UNKNOWN_VALUE = "?";

    private MetaData() { /* Utility class. */ }

    public static String getAllInfo() {
        // %n inserts the platform line separator after every line, including the last.
        return String.format(
                "App version: %s%n" +
                "Screen size: %s%n" +
                "Android: %s%n" +
                "OS: %s%n" +
                "Hardware: %s%n" +
                "Device: %s%n" +
                "Model: %s%n" +
                "Product: %s%n" +
                "Manufacturer: %s%n",
                getAppVersion(),
                getScreenSizeInfo(),
                getAndroidInfo(),
                getOsInfo(),
                getHardware(),
                getDevice(),
                getModel(),
                getProduct(),
                getManufacturer());
    }

    public static String getAppVersion() {
        PackageManager pm = ContextProvider.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo(ContextProvider.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }

        // Gives a string such as "2.4.1 (241)", and Locale.ROOT keeps the digits ASCII whatever
        // the device locale; if the package is not found, the method returns "Unknown" instead.
        return String.format(Locale.ROOT, "%s (%d)", packageInfo.versionName, packageInfo.versionCode);
    }

    public static String getScreenSizeInfo() {
        Point rect = getScreenSize();
        return String.format(Locale.ROOT, "%d x %d (w x h)", rect.x, rect.y);
    }

    public static Point getScreenSize() {
        // Fills the point from the default display, with width in x and height in y, in pixels.
        WindowManager wm = ContextProvider.getSystemService(Context.WINDOW_SERVICE);
        Point rect = new Point();
        wm.getDefaultDisplay().getSize(rect);
        return rect;
    }

    public static String getAndroidInfo() {
        return String.format("Version:%s Build:%s Name:%s Brand:%s",
                getAndroidVersion(),
                getAndroidBuild(),
                getAndroidName(),
                getAndroidBrand());
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidBrand() {
        return Build.BRAND;
    }

    public static String getAndroidBuild() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getAndroidName() {
        String codename = Build.VERSION.CODENAME;
        // Release builds report the codename "REL", so the name is looked up from SDK_INT instead;
        // preview builds return their own codename.
        return RELEASE_CODENAME.equalsIgnoreCase(codename) ? getAndroidSdkName() : codename;
    }

    public static String getAndroidSdkName() {
        return getAndroidSdkName(Build.VERSION.SDK_INT);
    }

    /**
     * Scans the int constants of Build.VERSION_CODES for one equal to sdkInt and returns its field
     * name, so 28 gives "P"; get(null) works because the constants are static. If no constant
     * matches, the result is "?". When two constants share a value, the name returned depends on
     * getDeclaredFields order, which is unspecified.
     */
    static String getAndroidSdkName(int sdkInt) {
        Field[] fields = Build.VERSION_CODES.class.getDeclaredFields();
        for (Field field : fields) {
            if (int.class.equals(field.getType())) {
                try {
                    if ((int) field.get(null) == sdkInt) {
                        return field.getName();
                    }
                } catch (IllegalAccessException ignored) {}
            }
        }
        return UNKNOWN_VALUE;
    }

    public static String getOsInfo() {
        // System.getProperty returns null for an unset key, and String.format prints that as
        // "null".
        return String.format("OS-arch:%s OS-name:%s OS-version: %s",
                System.getProperty("os.arch"),
                System.getProperty("os.name"),
                System.getProperty("os.version"));
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
