/*
 * Decides whether to offer, show or use biometric unlock by combining what the device supports
 * with two stored flags: whether the user was asked and whether they opted in. Device support is
 * checked per Android release, using the biometric service on Q and later and the fingerprint
 * manager before that. Both setters also mark the user as asked. After either choice,
 * shouldAskAboutBiometrics returns false, and shouldDisplayBiometricsSettings becomes true as long
 * as the device still supports biometrics.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public class BiometricsSettings
{
    private static final String TAG = "BiometricsSettings";
    private static final String PREFERENCES_NAME = "fingerprint_settings";
    private static final String PREF_USE_BIOMETRICS = "useFingerprint";
    private static final String PREF_ASKED_ABOUT_BIOMETRICS = "askedAboutFingerprint";

    private final SharedPreferences sharedPreferences;


    public BiometricsSettings()
    {
        sharedPreferences = ContextProvider.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }


    private static boolean canUseBiometrics()
    {
        // Releases are checked newest first, so each branch only calls APIs its release provides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return canUseBiometricsInQ();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return canUseBiometricsInP();
        }
        else
        {
            return canUseFingerprint();
        }
    }


    // Return true if the system reports that biometric authentication is possible
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static boolean canUseBiometricsInQ()
    {
        final int errorCodeForNone = ((BiometricManager) ContextProvider.getSystemService(Context.BIOMETRIC_SERVICE)).canAuthenticate();

        // Any result other than success, such as no hardware or nothing enrolled, counts as
        // unusable.
        return errorCodeForNone == BiometricManager.BIOMETRIC_SUCCESS;
    }


    // Return true if a fingerprint sensor and an enrolled fingerprint is available for sure. If not, there is no way
    // to know here if other kinds of biometrics are available, so they are assumed not to be.
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static boolean canUseBiometricsInP()
    {
        if (canUseFingerprint())
        {
            return true;
        }
        else
        {
            Logger.warning(TAG, "Fingerprint not available. Unable to determine if other biometrics are available. Assuming they are not.");

            return false;
        }
    }


    private static boolean canUseFingerprint()
    {
        final FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(ContextProvider.getApplicationContext());

        // Both a sensor and at least one enrolled fingerprint are needed.
        return fingerprintManagerCompat.isHardwareDetected() && fingerprintManagerCompat.hasEnrolledFingerprints();
    }


    boolean shouldDisplayBiometricsSettings()
    {
        // Display and ask are mutually exclusive, since one needs the asked flag set and the other
        // needs it unset.
        return canUseBiometrics() && hasAskedAboutBiometrics();
    }


    public boolean shouldAskAboutBiometrics()
    {
        return canUseBiometrics() && !hasAskedAboutBiometrics();
    }


    private boolean hasAskedAboutBiometrics()
    {
        // Defaults to false, so a fresh install is asked first when the device supports
        // biometrics.
        return sharedPreferences.getBoolean(PREF_ASKED_ABOUT_BIOMETRICS, false);
    }


    public boolean shouldUseBiometrics()
    {
        // A stored opt-in is ignored while the device cannot authenticate, for example after all
        // fingerprints are removed.
        return canUseBiometrics() && sharedPreferences.getBoolean(PREF_USE_BIOMETRICS, false);
    }


    public void setShouldUseBiometrics()
    {
        sharedPreferences.edit()
                .putBoolean(PREF_USE_BIOMETRICS, true)
                .putBoolean(PREF_ASKED_ABOUT_BIOMETRICS, true)
                .apply();
    }


    public void setShouldNotUseBiometrics()
    {
        sharedPreferences.edit()
                .putBoolean(PREF_USE_BIOMETRICS, false)
                .putBoolean(PREF_ASKED_ABOUT_BIOMETRICS, true)
                .apply();
    }

}
