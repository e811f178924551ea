/*
 * Checks a user-entered URL and returns it trimmed, or throws ValidationException whose message
 * names the first check that failed. The checks run in order: null, empty after trimming,
 * Android's web URL pattern, then whether Retrofit accepts the URL as a base URL.
 */
package com.assaabloy.stg.cliqconnect.main.util;

import android.util.Patterns;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import retrofit2.Retrofit;

public final class ValidatorUtil {

    private static final String TAG = "ValidatorUtil";

    private ValidatorUtil() { }

    public static class ValidationException extends Exception {
        private static final long serialVersionUID = 5870881613811339785L;

        ValidationException(final String message) {
            super(message);
        }
    }

    public static String validateUrl(final String url) throws ValidationException {

        if (url == null) {
            throw new ValidationException("URL name is null.");
        }

        String trimmed = url.trim();

        if (trimmed.isEmpty()) {
            throw new ValidationException("URL name is empty.");
        }

        if (isWrongUrlFormat(trimmed)) {
            throw new ValidationException("URL format is invalid.");
        }

        if (isWrongAccordingToRetrofit(trimmed)) {
            throw new ValidationException("URL is invalid according to Retrofit.");
        }

        // The caller gets the trimmed text without the slash that the Retrofit check adds.
        return trimmed;
    }

    private static boolean isWrongAccordingToRetrofit(final String url) {
        try {
            // A slash is appended because Retrofit rejects base URLs whose path does not end in
            // one, and the builder is then discarded. This step catches strings the pattern allows
            // but Retrofit refuses, such as one with no http or https scheme.
            new Retrofit.Builder().baseUrl(url + "/");
            return false;

        } catch (IllegalArgumentException e) {
            Logger.verbose(TAG, String.format("URL [%s] is invalid according to Retrofit", url), e);
            return true;
        }
    }

    private static boolean isWrongUrlFormat(final String url) {
        return !Patterns.WEB_URL.matcher(url).matches();
    }
}
