/*
 * Shows live details for one device looked up by MAC address in a read-only repository, and keeps
 * the view in step with event-bus messages. onCreate reads the MAC address from the arguments and
 * does a first lookup, and onCreateView binds the widgets. onResume looks the device up again,
 * finishing the activity if it is gone, then redraws and subscribes; onPause unsubscribes, so
 * events are handled only while resumed. Each redraw stops the refresh timer, refreshes the menu,
 * header, detail rows and update button, then restarts the timer with the current device. A
 * removal request shows a progress dialog whose dismiss event is kept until removal succeeds, when
 * it is posted and the screen closes.
 */
package com.assaabloy.stg.cliqconnect.main.details;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.ScreenUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyIdentified;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.RequestPdRemovalSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyRefreshTimer;
import com.assaabloy.stg.cliqconnect.main.KeyUiUtil;
import com.assaabloy.stg.cliqconnect.main.UpdateButton;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DismissDialogEvent;
import com.assaabloy.stg.cliqconnect.main.dialog.event.GenericDialogEvent;
import com.assaabloy.stg.cliqconnect.main.util.UpdateButtonUtil;

import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlePdDetailsFragment extends Fragment {

    public static final String TAG = "BlePdDetailsFragment";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Injected through the package-private constructor; the public no-argument constructor, which
     * the fragment framework needs when recreating the fragment, takes it from
     * BlePdRepositoryFactory.
     */
    private final UnmodifiableRepository<MacAddress, BlePd> repository;
    private final KeyUiUtil keyUiUtil;

    private TextView headerName;
    private TextView headerMarking;
    private ImageView headerIcon;
    private KeyRefreshTimer keyRefreshTimer;
    private UpdateButton updateButton;

    private TextView pdFirmware;
    private TextView keyAsicFirmware;
    private TextView keyMksId;
    private TextView keyId;
    private TextView keyMarking;
    private TextView keyBatteryLevel;

    /**
     * Set when a removal request arrives and posted when removal succeeds, so the dialog that gets
     * dismissed is the one that was shown.
     */
    private DismissDialogEvent dismissProgressDialogEvent;
    private MacAddress macAddress;
    /**
     * Current snapshot of the device, reloaded on resume and on status updates; it may be null
     * after onCreate if the repository has no entry, and onResume closes the screen in that case.
     */
    private BlePd blePd;

    BlePdDetailsFragment(UnmodifiableRepository<MacAddress, BlePd> repository) {
        this.repository = repository;
        this.keyUiUtil = KeyUiUtil.getInstance();
    }

    public BlePdDetailsFragment() {
        this(BlePdRepositoryFactory.getRepository());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        logger.debug(String.format("onPrepareOptionsMenu(menu=[%s])", menu));

        updateMenuItems();

        super.onPrepareOptionsMenu(menu);
    }

    private void updateMenuItems() {
        logger.debug("updateMenuItems()");

        final AppCompatActivity appCompatActivity = (AppCompatActivity) requireActivity();
        // Only the BlePdDetailsActivity host exposes the menu holder; any other host is logged as
        // an assertion and the menu is left unchanged.
        if (appCompatActivity instanceof BlePdDetailsActivity) {
            KeyUiUtil.MenuActionsItemHolder menuActionsItemHolder =
                ((BlePdDetailsActivity)appCompatActivity).getMenuActionsItemHolder();

            // Either may be missing: the menu may not be inflated yet, and blePd is null while the
            // repository has no entry for the address.
            if (blePd != null && menuActionsItemHolder != null) {
                keyUiUtil.setupSecondaryActionsMenu(menuActionsItemHolder, blePd);
            }
        } else {
            logger.assertion("The current activity is of unknown type.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));

        // The shared helper gets the first chance at the item with the current device; items it
        // does not handle go to the default fragment handling, which returns false.
        return keyUiUtil.onActionsMenuItemClick(item, blePd) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        logger.debug(String.format("onCreate(bundle=[%s])", bundle));

        // Without this the fragment's onPrepareOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        this.macAddress = getMacAddressExtra(requireArguments());
        // Created once here; updateCliqKeyView stops and restarts it on every redraw.
        this.keyRefreshTimer = new KeyRefreshTimer();
        // The lookup may return null; views are not built yet, so nothing is drawn here.
        this.blePd = repository.get(macAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);

        headerIcon = view.findViewById(R.id.fragment_details_icon);
        headerName = view.findViewById(R.id.fragment_details_name);
        headerMarking = view.findViewById(R.id.fragment_details_marking);

        View buttonView = view.findViewById(R.id.constraintLayout_button_update);
        ImageView buttonIcon = view.findViewById(R.id.imageView_button_update_icon);
        TextView buttonText = view.findViewById(R.id.textView_button_update);

        updateButton = new UpdateButton(buttonView, buttonIcon, buttonText);

        TextView title = view.findViewById(R.id.textView_fragment_details_device_firmware_title);
        // The layout's firmware row is shared, so its title is set here to the BLE firmware label.
        title.setText(getString(R.string.device_programming_device_ble_firmware));
        pdFirmware = view.findViewById(R.id.textView_fragment_details_device_firmware_value);
        keyAsicFirmware = view.findViewById(R.id.textView_fragment_details_key_asic_firmware_value);
        keyMksId = view.findViewById(R.id.fragment_details_mks_id_value);
        keyId = view.findViewById(R.id.textView_fragment_details_key_id_value);
        keyMarking = view.findViewById(R.id.textView_fragment_details_marking);
        keyBatteryLevel = view.findViewById(R.id.textView_key_details_battery_level_value);

        return view;
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");

        // Paired with the registration at the end of onResume, this limits event handling to the
        // time the fragment is in the foreground and its views exist.
        EventBusProvider.unregisterIfRegistered(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");

        // Reloaded because the repository may have changed while paused; a missing entry closes
        // the screen before any view code dereferences blePd.
        blePd = repository.get(macAddress);

        if (blePd == null) {
            requireActivity().finish();
            return;
        }

        updateCliqKeyView();
        // Registration comes last, after blePd is known to be non-null, since every handler below
        // uses it.
        EventBusProvider.registerIfNotRegistered(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyIdentified event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Redraws from the cached blePd without reloading it, unlike the status handler below.
        updateCliqKeyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyStatusUpdated event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // Reloaded so the state, battery and key data shown reflect the update before redrawing.
        blePd = repository.get(macAddress);

        updateCliqKeyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestBlePdRemoval event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // The progress dialog is keyed by the text form of this device's MAC address.
        GenericDialogEvent genericDialogEvent = new DialogEventBuilder()
            .withKeyId(macAddress.toString())
            .withText(getString(R.string.device_programming_device_connection_removing))
            .buildProgress();

        // The dismiss event is taken from the dialog event itself so it matches the dialog being
        // shown.
        dismissProgressDialogEvent = genericDialogEvent.getDismissEvent();
        EventBusProvider.post(genericDialogEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestPdRemovalSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        EventBusProvider.post(dismissProgressDialogEvent);
        // The details screen closes once removal has succeeded.
        requireActivity().finish();
    }

    private MacAddress getMacAddressExtra(Bundle bundle) {
        // Unchecked cast of whatever serializable value the activity stored under its extra key.
        return (MacAddress) bundle.getSerializable(BlePdDetailsActivity.EXTRA_MAC_ADDRESS);
    }

    private void setRssiValue(BlePd key) {
        // The header icon reflects only whether the device is out of range, not a signal strength
        // value.
        if (key.isOutOfRange()) {
            headerIcon.setImageDrawable(getDrawable(R.drawable.ic_pd_empty));
        } else {
            headerIcon.setImageDrawable(getDrawable(R.drawable.ic_pd));
        }
    }

    private void updateCliqKeyView() {
        // Stopped before the redraw and restarted with the current blePd afterwards, so the timer
        // tracks the latest snapshot; blePd must be non-null when this runs.
        keyRefreshTimer.stop();

        updateMenuItems();
        updateHeaderInformation();
        updateMainInformation();
        refreshView(blePd.getStatus());

        keyRefreshTimer.start(blePd);
    }

    private void refreshView(AbstractKeyContainer.State state) {
        // Every listed state sets the header colour and the update button; only DISCONNECTED greys
        // the header, and only IDENTIFIED hands the button to keyUiUtil to pick the main action.
        switch (state) {
            case DISCONNECTED:
                setStatusOffline();
                break;
            case AVAILABLE:
                setStatusAvailable();
                break;
            case CONNECTING:
                setStatusConnecting();
                break;
            case IDENTIFYING:
                setStatusIdentifying();
                break;
            case IDENTIFIED:
                setStatusIdentified();
                break;
            case ERROR:
                setStatusError();
                break;
            default:
                // An unlisted state leaves the header and button as they were and only logs an
                // assertion.
                logger.assertion(String.format("Unknown BLE PD status: %s", blePd.getStatus()));
                break;
        }
    }

    private void updateHeaderInformation() {
        setRssiValue(blePd);
        // Large screens show the long device name, others the short one; the marking line shows
        // the MAC address.
        headerName.setText(getString(ScreenUtil.isScreenLarge() ? R.string.generic_mpd_long : R.string.generic_mpd_short));
        headerMarking.setText(blePd.getMacAddress().toString());
    }

    private void updateMainInformation() {

        // Placeholder for missing values: the localized unknown text wrapped in angle brackets.
        String unknownValueString = String.format("<%s>", getString(R.string.generic_unknown));

        CliqKey cliqKey = blePd.getCliqKey();
        // Without an identified key every key row shows the placeholder; the device's own BLE
        // firmware below is filled in either way.
        if (cliqKey == null) {
            keyAsicFirmware.setText(unknownValueString);
            keyMksId.setText(unknownValueString);
            keyId.setText(unknownValueString);
            keyMarking.setText(unknownValueString);
            keyBatteryLevel.setText(unknownValueString);
        } else {
            // requireNonNull makes a missing firmware version or MKS name throw once a key is
            // present, rather than showing the placeholder.
            keyAsicFirmware.setText(Objects.requireNonNull(blePd.getFirmwareVersion()).trim());
            // Locale.ROOT keeps the digits independent of the device language; for example AA code
            // 12 and MKS name " ABC " give "12:ABC".
            keyMksId.setText(String.format(Locale.ROOT,
                "%d:%s", blePd.getAaCode(), Objects.requireNonNull(blePd.getMksName()).trim()));
            // For example group 3 and UID 45 give "3:45".
            keyId.setText(String.format(Locale.ROOT,
                "%d:%d", blePd.getGr(), blePd.getUid()));
            keyMarking.setText(cliqKey.getMarking());
            keyBatteryLevel.setText(blePd.getBatteryLevel());
        }

        setValueIfAvailable(pdFirmware, blePd.getBleFirmwareVersion(), unknownValueString);
    }

    /**
     * A null version shows the placeholder; otherwise the version's toString is shown.
     */
    private void setValueIfAvailable(TextView textView, Version value, String unknownValueString) {
        if (value == null) {
            textView.setText(unknownValueString);
        } else {
            textView.setText(value.toString());
        }
    }

    private void setStatusOffline() {
        setHeaderColorThemeDisconnected();
        UpdateButtonUtil.setOffline(updateButton);
    }

    private void setStatusAvailable() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setAvailable(updateButton);
    }

    private void setStatusConnecting() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setConnecting(updateButton);
    }

    private void setStatusIdentifying() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setIdentifying(updateButton);
    }

    private void setStatusIdentified() {
        setHeaderColorThemeBlue();
        keyUiUtil.setupMainAction(updateButton, blePd);
    }

    private void setStatusError() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setError(updateButton);
    }

    private void setHeaderColorThemeDisconnected() {
        // Disconnected greys both header lines; every other state uses the blue theme.
        headerName.setTextColor(getColor(R.color.assa_abloy_disabled));
        headerMarking.setTextColor(getColor(R.color.assa_abloy_disabled));
    }

    private void setHeaderColorThemeBlue() {
        headerName.setTextColor(getColor(R.color.assa_abloy_blue_90));
        headerMarking.setTextColor(getColor(R.color.assa_abloy_blue_90));
    }

    private int getColor(int id) {
        // requireActivity throws IllegalStateException when the fragment is not attached, so these
        // helpers may only run while attached.
        return ContextCompat.getColor(requireActivity(), id);
    }

    private Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(requireActivity(), id);
    }

}
