/*
 * Builds a string of the form "label version", for example "Door App 2.1.0", from the application
 * label and the package version name, and recomputes it on each call to calculate.
 */
package com.assaabloy.cliq.sdk.core.backend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Calculates a User-Agent value from the application label and the application version.
 */
public class UserAgentCalculator {
    private final Context context;

    public UserAgentCalculator(final Context context) {
        this.context = context;
    }

    private static String getAppLabel(final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Lookup order: the label string resource when labelRes is non-zero, else PackageManager's
        // application label, else the non-localized label, else Unknown.
        String result = "Unknown";

        final int stringId = applicationInfo.labelRes;
        if (0 != stringId) {
            result = context.getString(stringId);
        } else {
            final PackageManager packageManager = context.getPackageManager();
            final CharSequence charSequence = packageManager.getApplicationLabel(applicationInfo);
            if (null != charSequence) {
                result = charSequence.toString();
            } else if (null != applicationInfo.nonLocalizedLabel) {
                result = applicationInfo.nonLocalizedLabel.toString();
            }
        }

        return result;
    }

    private static String getAppVersion(final Context context) {
        final PackageManager packageManager = context.getPackageManager();

        String version = "Unknown";
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionName can be null, in which case calculate prints the word null in place of a
            // version.
            version = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // Fall back to "Unknown".
        }

        return version;
    }

    public String calculate() {
        // Locale.ROOT keeps the formatting independent of the device locale.
        return String.format(Locale.ROOT,
                "%s %s", getAppLabel(context), getAppVersion(context));
    }
}
