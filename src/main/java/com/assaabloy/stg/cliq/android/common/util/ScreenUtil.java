/*
 * Reports whether the screen-size class of the current configuration, read through ContextProvider
 * on each call, is large or extra large.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.content.res.Configuration;

import androidx.annotation.VisibleForTesting;

public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static boolean isScreenLarge() {
        return isScreenLayoutSize(Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                isScreenLayoutSize(Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    private static boolean isScreenLayoutSize(final int size) {
        return getScreenLayoutSize() == size;
    }

    private static int getScreenLayoutSize() {
        // screenLayout packs several fields into one int, and masking keeps only the size bits so
        // they can be compared with the SCREENLAYOUT_SIZE constants.
        return ContextProvider.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    @VisibleForTesting
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static void ensureConstructorCoverage() {
            new ScreenUtil();
            new CallFromTestsOnly();
        }
    }
}
