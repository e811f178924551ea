/*
 * Starts up the app process: it sets up logging, hands the application to shared helpers, and
 * initialises the CLIQ SDK with its BLE and USB connection layers. It then registers for Bluetooth
 * and location changes and restores a saved Directory Service URL. That URL is first moved from an
 * older preferences file into the current one, then pushed into the SDK config. Last, the device
 * service is started as a foreground service only when the process is visible; otherwise a warning
 * is logged.
 */
package com.assaabloy.stg.cliqconnect;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.assaabloy.cliq.sdk.CliqConnectSdk;
import com.assaabloy.cliq.sdk.core.backend.directoryservice.DirectoryServiceConfig;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionManager;
import com.assaabloy.stg.android.util.datastorage.SharedPreferencesStorage;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.ThreadRunner;
import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.android.common.util.log.AndroidLogger;
import com.assaabloy.stg.cliq.android.common.util.log.FileLogger;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliqconnect.main.BluetoothStateChangeBroadcastReceiver;
import com.assaabloy.stg.cliqconnect.main.LocationStateChangeBroadcastReceiver;
import com.assaabloy.stg.cliqconnect.main.dialog.DialogHandler;
import com.assaabloy.stg.cliqconnect.main.util.ActivityHandler;

public class CliqConnectApplication extends Application {

	/**
	 * Name of the shared preferences file handed to the SDK as its cache storage.
	 */
	public static final String CLIQ_CONNECT_SDK_CACHE = "cliq_connect_sdk_cache";

	private static final String TAG = "CliqConnectApplication";
	private static final String LOG_NAME = "cliq_connect";

	private final Logger logger = new Logger(this, TAG);

	@Override
	public void onCreate() {
		super.onCreate();
		// The Android log listener is registered before the first debug call so that call is
		// printed; the file logger is added only after FileLogger.prepare, so anything logged
		// before then reaches the Android log alone.
		Logger.registerListener("AndroidLogger", new AndroidLogger());
		logger.debug("onCreate()");

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		ContextProvider.setApplication(this);

		Context context = getApplicationContext();

		// init comes first and gives the SDK its preferences-backed cache; the BLE key, BLE PD and
		// USB PD layers are set up after it.
		CliqConnectSdk.init(this, new SharedPreferencesStorage(context, CLIQ_CONNECT_SDK_CACHE));
		CliqConnectSdk.initBleKeys(this);
		CliqConnectSdk.initBlePds(this);
		UsbCliqPdConnectionManager.getInstance().init(this);

		registerBroadcastReceivers(context);

		FileLogger fileLogger = FileLogger.getInstance();
		fileLogger.prepare(LOG_NAME);
		Logger.registerListener("FileLogger", fileLogger);

		ActivityHandler.init(this);
		DialogHandler.init(this);
		ThreadUtil.init(new ThreadRunner());

		// Migrate the Directory Service URL from the old preferences file
		DirectoryServiceUrlStorage urlStorage = new DirectoryServiceUrlStorage(context.getSharedPreferences("__ds__", Context.MODE_PRIVATE));
		// Both stores use the same key in two different preferences files, and migration runs
		// before the read below, so a URL saved only in the old file is still applied on this
		// start.
		DirectoryServiceUrlStorage oldUrlStorage = new DirectoryServiceUrlStorage(context.getSharedPreferences("__dcs__", Context.MODE_PRIVATE));
		migrateOldDataIfNeeded(oldUrlStorage, urlStorage);

		String savedDsUrl = urlStorage.get();
		// When neither file holds a URL, the SDK config keeps whatever current URL it already has.
		if (savedDsUrl != null) {
			DirectoryServiceConfig.getInstance().setCurrentUrl(savedDsUrl);
		}

		// The service is started only when the process is foreground or visible; in any other
		// state nothing starts here.
		if (isInForeground()) {
			ContextCompat.startForegroundService(context, new Intent(context, CliqDeviceService.class));
		} else {
			logger.warning("Application not in foreground. User has to start CLIQ Device Service manually.");
		}
	}

	/**
	 * Fills a RunningAppProcessInfo with this process's state and counts both FOREGROUND and
	 * VISIBLE importance as foreground.
	 */
	private boolean isInForeground() {
		ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(myProcess);
		return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
				myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * Registers one receiver for Bluetooth adapter state changes and one for location provider
	 * changes, both on the given context.
	 */
	private void registerBroadcastReceivers(Context context) {
		context.registerReceiver(new BluetoothStateChangeBroadcastReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		context.registerReceiver(new LocationStateChangeBroadcastReceiver(), new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}


	/**
	 * Copies the old URL into the new store and then clears the whole old file, so later starts
	 * find nothing to migrate; if the old file has no URL, nothing changes and any URL already in
	 * the new store is kept.
	 */
	private void migrateOldDataIfNeeded(DirectoryServiceUrlStorage oldUrlStorage, DirectoryServiceUrlStorage urlStorage) {
		String savedDsUrl = oldUrlStorage.get();
		if (savedDsUrl != null) {
			logger.info("About to migrate Directory Service settings...");
			urlStorage.set(savedDsUrl);
			oldUrlStorage.clear();
		}
	}
}
