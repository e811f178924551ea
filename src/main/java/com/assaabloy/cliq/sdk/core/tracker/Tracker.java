/*
 * Sends analytics events about key operations and server URL lookups to a MixpanelAPI held by a
 * process-wide singleton. Each public track method picks an event name, a type and a Success or
 * Failure status, fills a TrackerDataBuilder with whatever context it has, and passes the built
 * TrackerData to sendEvent. sendEvent turns that data into a fixed set of properties, formats any
 * error with the stored ErrorFormatter and calls track. init must run before events are recorded;
 * until then, or after deinit, events are dropped with a warning rather than thrown.
 */
package com.assaabloy.cliq.sdk.core.tracker;

import android.content.Context;
import android.os.Build;

import com.assaabloy.cliq.sdk.core.NotInitializedException;
import com.assaabloy.cliq.sdk.core.error.ErrorFormatter;
import com.assaabloy.cliq.sdk.core.error.FormattedError;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqPd;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.StubbedMixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state lives in the single instance; every entry point is static and reads that instance.
 */
public final class Tracker {
    /**
     * volatile so the unsynchronized null checks in init, verifyInitialized and sendEvent see an
     * instance published by another thread.
     */
    private static volatile Tracker instance;

    private final MixpanelAPI mixpanel;
    private final ErrorFormatter errorFormatter;

    private Tracker(final MixpanelAPI mixpanel, final ErrorFormatter errorFormatter) {
        this.mixpanel = mixpanel;
        this.errorFormatter = errorFormatter;
    }

    /**
     * Replaces any existing instance without locking or checking, letting package code inject its
     * own MixpanelAPI and formatter.
     */
    static void setInstance(final MixpanelAPI mixpanel, final ErrorFormatter errorFormatter) {
        instance = new Tracker(mixpanel, errorFormatter);
    }

    /**
     * After this, events are dropped until init runs again, and verifyInitialized throws.
     */
    public static void deinit() {
        synchronized (Tracker.class) {
            instance = null;
        }
    }

    /**
     * Double-checked locking creates the instance once; a later call while initialized does
     * nothing, so its errorFormatter is ignored.
     */
    public static void init(final Context context, final ErrorFormatter errorFormatter) {
        if (instance == null) {
            synchronized (Tracker.class) {
                if (instance == null) {
                    final MixpanelAPI mixpanel;

                    // Under Robolectric the stubbed API is used so tests build the tracker without
                    // the real analytics client.
                    if (isRobolectric()) {
                        mixpanel = new StubbedMixpanelAPI(context);
                    } else {
                        // The application context is passed so the long-lived singleton does not
                        // hold the caller's possibly shorter-lived context.
                        mixpanel = createMixpanelApi(context.getApplicationContext());
                    }

                    instance = new Tracker(mixpanel, errorFormatter);
                }
            }
        }
    }

    public static void trackBleKeyActivateOnlineOpenFailure(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                            boolean manualUrl, String information, Object error,
                                                            long duration) {
        sendBleKeyFailure("Key Activation with Online Open", key, bleFirmwareVersion, pairingMode, manualUrl,
                information, error, duration);
    }

    public static void trackBleKeyActivateOnlineOpenSuccess(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                            boolean manualUrl, String information, long duration) {
        sendBleKeySuccess("Key Activation with Online Open", key, bleFirmwareVersion, pairingMode, manualUrl,
                information, duration);
    }

    /**
     * Plain activation has no manual URL or information, so null is passed and both properties end
     * up as "N/A".
     */
    public static void trackBleKeyActivationFailure(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                    Object error, long duration) {
        sendBleKeyFailure("Key Activation", key, bleFirmwareVersion, pairingMode, null, null, error,
                duration);
    }

    public static void trackBleKeyActivationSuccess(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                    long duration) {
        sendBleKeySuccess("Key Activation", key, bleFirmwareVersion, pairingMode, null, null, duration);
    }

    public static void trackBleKeyDeactivationFailure(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                      Object error, long duration) {
        sendBleKeyFailure("Key Deactivation", key, bleFirmwareVersion, pairingMode, null, null, error,
                duration);
    }

    public static void trackBleKeyDeactivationSuccess(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                      long duration) {
        sendBleKeySuccess("Key Deactivation", key, bleFirmwareVersion, pairingMode, null, null, duration);
    }

    /**
     * No key is available for a firmware upgrade, so withKey skips it and AA, MKS, GR, UID and
     * ASIC firmware all become "N/A".
     */
    public static void trackBleKeyFwUpgradeFailure(Version bleFirmwareVersion, String pairingMode, Object error,
                                                   long duration) {
        sendBleKeyFailure("Key BLE Firmware Upgrade", null, bleFirmwareVersion, pairingMode, null, null, error,
                duration);
    }

    public static void trackBleKeyFwUpgradeSuccess(Version bleFirmwareVersion, String pairingMode, long duration) {
        sendBleKeySuccess("Key BLE Firmware Upgrade", null, bleFirmwareVersion, pairingMode, null, null,
                duration);
    }

    public static void trackBleKeyOnlineOpenFailure(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                    boolean manualUrl, String information, Object error,
                                                    long duration) {
        sendBleKeyFailure("Online Open", key, bleFirmwareVersion, pairingMode, manualUrl, information, error,
                duration);
    }

    public static void trackBleKeyOnlineOpenSuccess(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                    boolean manualUrl, String information, long duration) {
        sendBleKeySuccess("Online Open", key, bleFirmwareVersion, pairingMode, manualUrl, information, duration);
    }

    public static void trackBleKeyPinChangeFailure(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                   Object error, long duration) {
        sendBleKeyFailure("Key PIN Change", key, bleFirmwareVersion, pairingMode, null, null, error, duration);
    }

    public static void trackBleKeyPinChangeSuccess(CliqKey key, Version bleFirmwareVersion, String pairingMode,
                                                   long duration) {
        sendBleKeySuccess("Key PIN Change", key, bleFirmwareVersion, pairingMode, null, null, duration);
    }

    public static void trackBleKeyUpdateFailure(CliqKey key, Version bleFirmwareVersion, String pairingMode, boolean manualUrl,
                                                String information, Object error, long duration) {
        sendBleKeyFailure("Key Update", key, bleFirmwareVersion, pairingMode, manualUrl, information, error,
                duration);
    }

    public static void trackBleKeyUpdateSuccess(CliqKey key, Version bleFirmwareVersion, String pairingMode, boolean manualUrl,
                                                String information, long duration) {
        sendBleKeySuccess("Key Update", key, bleFirmwareVersion, pairingMode, manualUrl, information, duration);
    }

    /**
     * Unlike the BLE key helpers, the key identity comes from the PD's key through withPd, and the
     * type is "BLE PD".
     */
    public static void trackBlePdKeyUpdateFailure(CliqPd pd, Version bleFirmwareVersion, String pairingMode,
                                                  boolean manualUrl, String information, Object error,
                                                  long duration) {
        sendEvent(new TrackerDataBuilder("Key Update", "BLE PD", "Failure")
                .withPd(pd).withPairingMode(pairingMode).withError(error).withBleFirmwareVersion(bleFirmwareVersion)
                .withManualUrl(manualUrl).withInformation(information).withDurationMs(duration).build());
    }

    public static void trackBlePdKeyUpdateSuccess(CliqPd pd, Version bleFirmwareVersion, String pairingMode,
                                                  boolean manualUrl, String information, long duration) {
        sendEvent(new TrackerDataBuilder("Key Update", "BLE PD", "Success")
                .withPd(pd).withPairingMode(pairingMode).withBleFirmwareVersion(bleFirmwareVersion)
                .withManualUrl(manualUrl).withInformation(information).withDurationMs(duration).build());
    }

    /**
     * mksId must be non-null, since its AA code and MKS name are read directly; no key, firmware
     * or duration is set, so those properties are "N/A".
     */
    public static void trackDsCacheUrlFailure(MksId mksId, String information) {
        sendEvent(new TrackerDataBuilder("Server URL Lookup", "Directory Service Cache", "Failure")
                .withAaCode(mksId.getAaCode()).withMksName(mksId.getMksName().toTrimmedString())
                .withInformation(information).build());
    }

    public static void trackDsCacheUrlSuccess(MksId mksId, String information) {
        sendEvent(new TrackerDataBuilder("Server URL Lookup", "Directory Service Cache", "Success")
                .withAaCode(mksId.getAaCode()).withMksName(mksId.getMksName().toTrimmedString())
                .withInformation(information).build());
    }

    public static void trackDsLiveUrlFailure(MksId mksId, String information) {
        sendEvent(new TrackerDataBuilder("Server URL Lookup", "Directory Service Live", "Failure")
                .withAaCode(mksId.getAaCode()).withMksName(mksId.getMksName().toTrimmedString())
                .withInformation(information).build());
    }

    public static void trackDsLiveUrlSuccess(MksId mksId, String information) {
        sendEvent(new TrackerDataBuilder("Server URL Lookup", "Directory Service Live", "Success")
                .withAaCode(mksId.getAaCode()).withMksName(mksId.getMksName().toTrimmedString())
                .withInformation(information).build());
    }

    /**
     * No BLE firmware version or pairing mode is set for USB, so those properties report "N/A".
     */
    public static void trackUsbPdKeyUpdateFailure(CliqPd pd, boolean manualUrl, String information, Object error,
                                                  long duration) {
        sendEvent(new TrackerDataBuilder("Key Update", "USB PD", "Failure")
                .withPd(pd).withManualUrl(manualUrl).withInformation(information).withError(error)
                .withDurationMs(duration).build());
    }

    public static void trackUsbPdKeyUpdateSuccess(CliqPd pd, boolean manualUrl, String information, long duration) {
        sendEvent(new TrackerDataBuilder("Key Update", "USB PD", "Success")
                .withPd(pd).withManualUrl(manualUrl).withInformation(information).withDurationMs(duration).build());
    }

    /**
     * Lets callers fail fast with NotInitializedException instead of having events silently
     * dropped by sendEvent.
     */
    public static void verifyInitialized() {
        if (instance == null) {
            throw new NotInitializedException("SDK is not initialized!");
        }
    }

    /**
     * Registers super properties that the library attaches to every later event, so the package
     * name and SDK version need not be added in sendEvent.
     */
    private static MixpanelAPI createMixpanelApi(final Context context) {
        final MixpanelAPI api = MixpanelAPI.getInstance(context, "MIXPANEL_TOKEN_PLACEHOLDER", false);
        final Map<String, String> properties = new HashMap<>();
        properties.put("Application ID", context.getPackageName());
        properties.put("CLIQ Connect SDK Version", "1.0.0-1");
        api.registerSuperProperties(new JSONObject(properties));

        return api;
    }

    /**
     * Shared by all BLE key success events; manualUrl is a boxed Boolean so callers without a URL
     * can pass null and get "N/A".
     */
    private static void sendBleKeySuccess(final String eventName, final CliqKey key, final Version bleFirmwareVersion,
                                          final String pairingMode, final Boolean manualUrl,
                                          final String information, final long duration) {
        sendEvent(new TrackerDataBuilder(eventName, "BLE Key", "Success").withKey(key)
                .withBleFirmwareVersion(bleFirmwareVersion).withPairingMode(pairingMode).withManualUrl(manualUrl)
                .withInformation(information).withDurationMs(duration).build());
    }

    /**
     * Same as the success helper plus the error, which sendEvent formats into the Error and Error
     * Code properties.
     */
    private static void sendBleKeyFailure(final String eventName, final CliqKey key, final Version bleFirmwareVersion,
                                          final String pairingMode, final Boolean manualUrl,
                                          final String information, final Object error, final long duration) {
        sendEvent(new TrackerDataBuilder(eventName, "BLE Key", "Failure").withKey(key).withError(error)
                .withBleFirmwareVersion(bleFirmwareVersion).withPairingMode(pairingMode).withManualUrl(manualUrl)
                .withInformation(information).withDurationMs(duration).build());
    }

    /**
     * The property keys below are the names seen in the analytics backend, so renaming one changes
     * what is reported.
     */
    static void sendEvent(final TrackerData data) {
        // Reading the volatile field once means a concurrent deinit between the null check and the
        // use cannot cause a null dereference.
        final Tracker inst = instance;
        if (inst == null) {
            Logger.warning("Tracker", "Cannot track event as tracker is not initialized");
        } else {
            final MixpanelAPI api = inst.mixpanel;
            final Map<String, Object> properties = new HashMap<>();
            properties.put("BLE FW Version", data.getBleFirmwareVersion());
            properties.put("ASIC FW Version", data.getFirmwareVersion());
            properties.put("AA", data.getAaCode());
            // The MKS name goes out hashed and GR with UID joined as "gr:uid", for example
            // "N/A:N/A" when no key was given.
            properties.put("MKS", TrackerHashes.hashedMksName(data));
            properties.put("GR:UID", TrackerHashes.grAndUid(data));
            properties.put("Status", data.getStatus());

            final Object error = data.getError();

            // A missing error is reported as "N/A" in both fields, matching how TrackerData fills
            // other absent values.
            if (error == null) {
                properties.put("Error", "N/A");
                properties.put("Error Code", "N/A");
            } else {
                // Only failure events reach here; the formatter's aggregate and result become the
                // error text and code.
                final FormattedError formattedError = inst.errorFormatter.format(error);

                properties.put("Error", formattedError.getAggregate());
                properties.put("Error Code", formattedError.getResult());
            }

            properties.put("Type", data.getType());
            properties.put("Pairing Mode", data.getPairingMode());
            properties.put("Manual URL", data.getManualUrl());
            properties.put("Information", data.getInformation());
            properties.put("Duration (ms)", data.getDurationMs());

            // The event name is the operation, such as "Key Update", while type and status are
            // sent as properties.
            api.track(data.getEventName(), new JSONObject(properties));
        }
    }

    /**
     * Robolectric reports this fingerprint, which is how test runs are told apart from devices.
     */
    private static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }
}
