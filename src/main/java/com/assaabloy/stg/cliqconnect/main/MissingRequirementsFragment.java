/*
 * Shows three requirements (Bluetooth on, location permitted and enabled, CLIQ device service
 * running) as "ok" or "not ok" view groups, with buttons to fix each one, and finishes the host
 * activity once all are met. State is read through MissingRequirementsUtil on every resume. It is
 * then updated from EventBus events, delivered on the main thread, for as long as the view exists.
 * A partial location grant with location enabled opens a confirmation dialog, whose answer returns
 * through onActivityResult under REQUEST_CONFIRM_LIMITED_LOCATION_PERMISSION. validateState is the
 * only place that closes the screen.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliqconnect.messages.CliqDeviceServiceStarted;
import com.assaabloy.stg.cliqconnect.messages.CliqDeviceServiceStopped;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothEnabled;
import com.assaabloy.stg.cliqconnect.messages.SystemLocationDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemLocationEnabled;
import com.assaabloy.stg.cliqconnect.permission.LocationPermissionManager;
import com.assaabloy.stg.cliqconnect.permission.PermissionAccessFineLocationResponse;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MissingRequirementsFragment extends Fragment {

    static final String TAG = "MissingRequirementsFrag";
    private final Logger logger = new Logger(this, TAG);

    /**
     * Created in onCreate, so it exists before onResume reads any state.
     */
    private MissingRequirementsUtil util;
    private LocationPermissionManager locationPermissionManager;

    /**
     * Within each requirement, the refresh methods keep the ok group and the not-ok group in
     * opposite visibility.
     */
    private Group bluetoothOkGroup;
    private Group bluetoothNotOkGroup;

    private Group locationOkGroup;
    private Group locationEnabledNotOkGroup;
    /**
     * Location has two independent not-ok groups, because permission and the system location
     * switch can fail separately and both may show at once.
     */
    private Group locationPermissionNotOkGroup;

    private Group cliqDeviceServiceOkGroup;
    private Group cliqDeviceServiceNotOkGroup;


    /**
     * Public no-argument constructor, needed so the framework can re-create the fragment.
     */
    public MissingRequirementsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        this.util = new MissingRequirementsUtil();
        locationPermissionManager = LocationPermissionManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        View result = inflater.inflate(R.layout.fragment_missing_requirements, container, false);

        // The groups must be looked up before the refresh methods in onResume or the event
        // handlers run, or those calls would hit null fields.
        setupBluetoothSection(result);
        setupLocationSection(result);
        setupCliqDeviceServiceSection(result);

        // Registered only after the groups are set, and unregistered in onDestroyView, so events
        // never reach a fragment without views.
        EventBusProvider.register(this);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        refreshBluetoothSection();
        refreshLocationSection();
        refreshCliqDeviceServiceSection();
        // Runs after the refreshes; if the user returns from settings with everything satisfied,
        // the activity finishes right away.
        validateState();
    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView()");
        // Tolerates a view destroyed without a matching registration.
        EventBusProvider.unregisterIfRegistered(this);
        super.onDestroyView();
    }

    private void setupBluetoothSection(View view) {
        bluetoothOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_bluetooth_ok);
        bluetoothNotOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_bluetooth_not_ok);
        final AppCompatButton enableBluetooth = view.findViewById(R.id.appCompatButton_fragment_missing_requirements_enable_bluetooth);
        enableBluetooth.setOnClickListener(v -> {
            logger.info("onClickEnableBluetooth()");
            requestBluetoothEnabled();
        });
    }

    private void setupCliqDeviceServiceSection(View view) {
        cliqDeviceServiceOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_cliq_device_service_ok);
        cliqDeviceServiceNotOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_cliq_device_service_not_ok);
        final AppCompatButton startCliqDeviceServiceButton = view.findViewById(R.id.appCompatButton_fragment_missing_requirements_start_cliq_device_service);
        startCliqDeviceServiceButton.setOnClickListener(v -> {
            logger.info("onClickStartCliqDeviceService()");
            startCliqDeviceService();
        });
    }

    private void setupLocationSection(View view) {
        locationOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_location_ok);
        locationEnabledNotOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_location_enabled_not_ok);
        locationPermissionNotOkGroup = view.findViewById(R.id.group_fragment_missing_requirements_location_permission_not_ok);

        final AppCompatButton requestLocationPermissionButton = view.findViewById(R.id.appCompatButton_fragment_missing_requirements_request_location_permission);
        requestLocationPermissionButton.setOnClickListener(v -> {
            logger.info("onClickLocationPermissionAllow()");
            requestLocationPermission();
        });

        final AppCompatButton enableLocationButton = view.findViewById(R.id.appCompatButton_fragment_missing_requirements_enable_location);
        enableLocationButton.setOnClickListener(v -> {
            logger.info("onClickEnableLocation()");
            // Opens the system location settings; the new state is picked up by the next onResume
            // or a SystemLocationEnabled event.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
    }

    private void startCliqDeviceService() {
        final Intent intent = new Intent(requireActivity(), CliqDeviceService.class);
        // Uses the foreground-start API; the section changes to ok through a
        // CliqDeviceServiceStarted event or the next onResume, since a later check counts the
        // service only if it runs in the foreground.
        ContextCompat.startForegroundService(requireContext(), intent);
    }

    private void requestLocationPermission() {
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // The outcome arrives later as a PermissionAccessFineLocationResponse event, after the
        // activity forwards the permission result to the manager.
        locationPermissionManager.requestPermissionAccessFineLocation(activity);
    }

    private void refreshBluetoothSection() {
        refreshBluetoothSection(util.isBluetoothOk());
    }

    private void refreshBluetoothSection(boolean enabled) {
        // For example, enabled=false hides the ok group and shows the not-ok group holding the
        // enable button.
        bluetoothOkGroup.setVisibility(enabled ? View.VISIBLE : View.GONE);
        bluetoothNotOkGroup.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void refreshCliqDeviceServiceSection() {
        refreshCliqDeviceServiceSection(util.isCliqDeviceServiceOk());
    }

    private void refreshCliqDeviceServiceSection(boolean running) {
        cliqDeviceServiceOkGroup.setVisibility(running ? View.VISIBLE : View.GONE);
        cliqDeviceServiceNotOkGroup.setVisibility(running ? View.GONE : View.VISIBLE);
    }

    private void refreshLocationSection() {
        refreshLocationSection(
                util.hasLocationPermission(),
                util.isLocationEnabled());
    }

    private void refreshLocationSection(boolean locationPermissionOk, boolean locationEnabled) {
        locationPermissionNotOkGroup.setVisibility(locationPermissionOk ? View.GONE : View.VISIBLE);
        locationEnabledNotOkGroup.setVisibility(locationEnabled ? View.GONE : View.VISIBLE);
        // Example: permission granted but location off shows only the "enabled not ok" group; both
        // ok shows only locationOkGroup.
        boolean locationOk = locationPermissionOk && locationEnabled;
        locationOkGroup.setVisibility(locationOk ? View.VISIBLE : View.GONE);
    }

    private void requestBluetoothEnabled() {
        logger.debug("requestBluetoothEnabled()");
        // Guarded so that pressing the button while Bluetooth is already on does nothing.
        if (!util.isBluetoothOk()) {
            final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result comes back to onActivityResult with request code 1; accepting is only
            // logged there, and the section updates through the SystemBluetoothEnabled event
            // instead.
            startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * Distinct from REQUEST_CONFIRM_LIMITED_LOCATION_PERMISSION (2), so onActivityResult can tell
     * the two flows apart.
     */
    static final int REQUEST_ENABLE_BLUETOOTH = 1;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothDisabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Disabling can only make the state worse, so unlike the enabled handlers this one does
        // not call validateState.
        refreshBluetoothSection(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothEnabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshBluetoothSection(true);
        validateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqDeviceServiceStarted event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshCliqDeviceServiceSection(true);
        validateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqDeviceServiceStopped event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshCliqDeviceServiceSection(false);
        validateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemLocationDisabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // The event fixes the enabled flag to false; permission is re-queried because the event
        // does not carry it.
        refreshLocationSection(
                util.hasLocationPermission(),
                false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemLocationEnabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshLocationSection(
                util.hasLocationPermission(),
                true);
        validateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PermissionAccessFineLocationResponse response) {
        logger.debug(String.format("onEvent(event=[%s])", response));
        final boolean partiallyGranted = response.isPartiallyGranted();
        // Computed only for a partial grant; otherwise it is false without querying.
        final boolean locationEnabled = partiallyGranted && util.isLocationEnabled();
        // Since locationEnabled already implies partiallyGranted, the dialog appears only when the
        // grant is partial and location is on. A partial grant with location off falls to the else
        // branch instead.
        if (partiallyGranted && locationEnabled) {
            showConfirmLimitedLocationPermissionDialog();
        } else {
            // Uses the response's own grant flag rather than re-querying the permission state.
            refreshLocationSection(
                    response.isGranted(),
                    util.isLocationEnabled());
            validateState();
        }
    }

    static final int REQUEST_CONFIRM_LIMITED_LOCATION_PERMISSION = 2;

    private void showConfirmLimitedLocationPermissionDialog() {
        final UseLimitedLocationPermissionQuestionDialogFragment dialog = new UseLimitedLocationPermissionQuestionDialogFragment();
        // The target and request code 2 let the dialog's button handlers deliver the answer to
        // this fragment's onActivityResult.
        dialog.setTargetFragment(this, REQUEST_CONFIRM_LIMITED_LOCATION_PERMISSION);
        showDialog(dialog);
    }

    void showDialog(DialogFragment dialog) {
        dialog.show(requireFragmentManager(), dialog.getTag());
    }

    private void validateState() {
        // All three checks are re-queried, not taken from the visible groups, so a stale view
        // cannot close the screen early.
        if (util.isBluetoothOk() && util.isLocationOk() && util.isCliqDeviceServiceOk()) {
            requireActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug(String.format(Locale.ROOT, "onActivityResult(requestCode=[%d], resultCode=[%d], data=[%s])", requestCode, resultCode, data));
        // Each branch matches both the request code and the result code; any other combination
        // goes to the superclass.
        if (userCancelledEnablingOfBluetooth(requestCode, resultCode)) {
            logger.warning("User cancelled enabling of bluetooth.");
        } else if (userAcceptedEnablingOfBluetooth(requestCode, resultCode)) {
            logger.debug("User accepted enabling of bluetooth.");
        } else if (userAcceptedAllowingLimitedLocationPermission(requestCode, resultCode)) {
            // The dialog is shown only when location is enabled, so after confirming, both flags
            // are set true without re-querying.
            locationPermissionManager.confirmLimitedLocationPermission();
            refreshLocationSection(true, true);
            validateState();
        } else if (userCancelledAllowingLimitedLocationPermission(requestCode, resultCode)) {
            // Declining the limited permission asks for fine location again, which leads back to
            // the PermissionAccessFineLocationResponse handler.
            locationPermissionManager.requestPermissionAccessFineLocation((AppCompatActivity) requireActivity());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean userAcceptedAllowingLimitedLocationPermission(int requestCode, int resultCode) {
        return requestCode == REQUEST_CONFIRM_LIMITED_LOCATION_PERMISSION && resultCode == Activity.RESULT_OK;
    }

    private boolean userAcceptedEnablingOfBluetooth(int requestCode, int resultCode) {
        return requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK;
    }

    private boolean userCancelledAllowingLimitedLocationPermission(int requestCode, int resultCode) {
        return requestCode == REQUEST_CONFIRM_LIMITED_LOCATION_PERMISSION && resultCode == Activity.RESULT_CANCELED;
    }

    private boolean userCancelledEnablingOfBluetooth(int requestCode, int resultCode) {
        return requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_CANCELED;
    }
}
