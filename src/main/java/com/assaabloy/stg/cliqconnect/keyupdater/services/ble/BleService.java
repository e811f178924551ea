/*
 * Keeps BLE scanning switched on only while Bluetooth exists, is enabled and fine location
 * permission is granted. Each constructor stores its adapter, scanner and permission manager, then
 * calls start(), which subscribes the instance to the event bus and tries to start scanning once
 * if the permission manager reports the permission. After that, bus events drive the state. A
 * granted permission, Bluetooth being enabled, or an internal start request each rerun the same
 * gated start. Bluetooth being disabled, or a stop request, turns scanning off with no checks.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.ScanIntensity;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.InternalRequestStartScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothEnabled;
import com.assaabloy.stg.cliqconnect.permission.LocationPermissionManager;
import com.assaabloy.stg.cliqconnect.permission.PermissionAccessFineLocationResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleService {
  private static final String TAG = "BleService";
  /**
   * Applied to the scanner right before every enableScanning call, so each start runs at this
   * intensity.
   */
  private static final ScanIntensity DESIRED_SCAN_INTENSITY = ScanIntensity.MEDIUM;

  private final Logger logger = new Logger(this, TAG);
  private final BluetoothAdapter bluetoothAdapter;
  private final BleCliqScanner bleCliqScanner;
  private final LocationPermissionManager locationPermissionManager;

  /**
   * Constructor for instances used in app.
   */
  public BleService() {
    // BluetoothManager.getAdapter returns null on a device without Bluetooth, and the field then
    // stays null for the life of the instance.
    bluetoothAdapter = getNewBluetoothAdapter();
    bleCliqScanner = BleCliqScanner.getInstance();
    locationPermissionManager = LocationPermissionManager.getInstance();
    // Called last, after all three fields are set, because start() registers this instance and
    // async handlers may then read the fields.
    start();
  }

  /**
   * Constructor for instances used in tests.
   */
  private BleService(BluetoothAdapter bluetoothAdapter, BleCliqScanner bleCliqScanner,
                     LocationPermissionManager locationPermissionManager) {
    this.bluetoothAdapter = bluetoothAdapter;
    this.bleCliqScanner = bleCliqScanner;
    this.locationPermissionManager = locationPermissionManager;
    start();
  }

  private void start() {
    logger.debug("start()");
    // Registering before the permission check means that if scanning cannot start yet, a later
    // permission response or Bluetooth-enabled event still reaches this instance.
    EventBusProvider.register(this);
    // This is only a first gate: startBleScanningIfBleIsAvailable checks the permission again
    // through ContextCompat.
    if (locationPermissionManager.hasPermissionAccessFineLocation(
        ContextProvider.getApplicationContext())) {
      startBleScanningIfBleIsAvailable();
    }
  }

  private BluetoothAdapter getNewBluetoothAdapter() {
    BluetoothManager bluetoothManager =
        (BluetoothManager) ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE);
    return bluetoothManager.getAdapter();
  }

  /**
   * ASYNC runs each handler on a background thread rather than the poster's, so these handlers may
   * run concurrently with each other.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(final PermissionAccessFineLocationResponse event) {
    logger.debug(String.format("onEvent(event=[%s])", event));
    // A denial only logs, and scanning stays off until a granted response, a Bluetooth-enabled
    // event or a start request arrives.
    if (event.isGranted()) {
      startBleScanningIfBleIsAvailable();
    } else {
      logger.assertion("Permission not granted.");
    }
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(SystemBluetoothEnabled event) {
    logger.debug(String.format("onEvent(event=[%s])", event));
    // Scanning starts only with the location permission, as on every other path.
    startBleScanningIfBleIsAvailable();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(SystemBluetoothDisabled event) {
    logger.debug(String.format("onEvent(event=[%s])", event));
    logger.info("Will now disable scanning.");
    // Stopping needs neither the adapter nor the permission, so it is never gated.
    bleCliqScanner.disableScanning();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(RequestStopScanning event) {
    logger.debug(String.format("onEvent(event=[%s])", event));
    logger.info("Will now disable scanning.");
    // Behaves exactly like the Bluetooth-disabled handler.
    bleCliqScanner.disableScanning();
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(InternalRequestStartScanning event) {
    logger.debug(String.format("onEvent(event=[%s])", event));
    // Goes through the same gate, so a start request while Bluetooth is off or permission is
    // missing only logs.
    startBleScanningIfBleIsAvailable();
  }

  /**
   * Scanning is enabled only when all three hold: the adapter is non-null, ACCESS_FINE_LOCATION is
   * granted, and the adapter is enabled.
   */
  private void startBleScanningIfBleIsAvailable() {
    if (bluetoothAdapter == null) {
      logger.assertion("Device does not support BLE.");
    } else {
      boolean hasFineLocation = ContextCompat.checkSelfPermission(
          ContextProvider.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;

      // When both the permission and Bluetooth are missing, hasFineLocation is false, so the
      // permission warning is the one that gets logged.
      if (!hasFineLocation || !bluetoothAdapter.isEnabled()) {
        if (hasFineLocation) {
          logger.assertion("Bluetooth not enabled");
        } else {
          logger.warning("User has not granted permission");
        }
        // Waiting for PermissionAccessFineLocationResponse event
        // or SystemBluetoothEnabled event.
      } else {
        // The intensity is set before enabling so scanning starts at that intensity.
        bleCliqScanner.setIntensity(DESIRED_SCAN_INTENSITY);
        logger.info("Will now enable scanning.");
        bleCliqScanner.enableScanning();
      }
    }
  }

  /**
   * This class is meant to only be used internally and by tests.
   * Call from test classes in the same package.
   */
  static final class CallFromTestsOnly {

    /**
     * The private constructor means this holder is used only through its static method.
     */
    private CallFromTestsOnly() {}

    /**
     * This method is meant to only be used internally.
     * Call from test classes in the same package only.
     *
     * @return Internally created instance using the given adapter and scanner
     */
    static BleService newInstance(BluetoothAdapter bluetoothAdapter, BleCliqScanner bleCliqScanner) {
      // Only the adapter and scanner are injected; the permission manager is always the shared
      // instance, and the new service registers on the bus at once.
      return new BleService(bluetoothAdapter, bleCliqScanner, LocationPermissionManager.getInstance());
    }
  }
}
