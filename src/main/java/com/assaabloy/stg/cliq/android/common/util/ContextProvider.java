/*
 * Keeps one application Context in a static volatile field and exposes common Context and
 * Resources calls as static methods. Code that holds no Context can reach package info, system
 * services, strings, assets, preferences, date formats and app directories through them.
 * setApplication must run first, because every getter goes through getApplicationContext, which
 * throws IllegalStateException while nothing is set. CallFromTestsOnly.reset clears the field
 * again.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.text.DateFormat;

public final class ContextProvider {

    /**
     * Volatile, so a value written by setApplication on one thread is visible to getters on other
     * threads.
     */
    private static volatile Context appContext;

    private ContextProvider() { /* Utility */ }

    public static void setApplication(Application application) {
        synchronized (ContextProvider.class) {
            // Stores getApplicationContext() of the given Application; a null argument throws
            // NullPointerException here.
            appContext = application.getApplicationContext();
        }
    }

    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    public static PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    /**
     * Casts unchecked to the caller's expected type, so assigning a service to the wrong type
     * fails with ClassCastException at the caller.
     */
    public static <T> T getSystemService(String name) {
        return (T) getApplicationContext().getSystemService(name);
    }

    public static Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return getApplicationContext().registerReceiver(receiver, filter);
    }

    public static String getString(int resId) {
        return getApplicationContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return getApplicationContext().getString(resId, formatArgs);
    }

    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        return getResources().getQuantityString(id, quantity, formatArgs);
    }

    public static int getInteger(int id) {
        return getResources().getInteger(id);
    }

    public static AssetManager getAssets() {
        return getApplicationContext().getAssets();
    }

    public static Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplicationContext().getSharedPreferences(name, mode);
    }

    /**
     * This and the next two methods return formats that follow the device locale and user
     * settings, as provided by android.text.format.DateFormat for the stored context.
     */
    public static DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(getApplicationContext());
    }

    public static DateFormat getMediumDateFormat() {
        return android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
    }

    public static DateFormat getTimeFormat() {
        return android.text.format.DateFormat.getTimeFormat(getApplicationContext());
    }

    public static File getCacheDir() {
        return getApplicationContext().getCacheDir();
    }

    public static File getFilesDir() {
        return getApplicationContext().getFilesDir();
    }

    private static Resources getResources() {
        return getApplicationContext().getResources();
    }

    public static Context getApplicationContext() {
        // Reads the volatile field once into a local, so the null check and the returned value
        // come from the same read even if reset runs at the same time.
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("Trying to access context before it has been set.");
        }
        return context;
    }

    public final static class CallFromTestsOnly {
        private CallFromTestsOnly() { /* Utility */ }

        public static void reset() {
            // After this, every getter throws IllegalStateException until setApplication is called
            // again.
            appContext = null;
        }
    }
}
