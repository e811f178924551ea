/*
 * Shows the details of one Bluetooth key container, found by the MAC address passed in the
 * fragment arguments, and keeps the screen in step with that container's state. onCreate reads the
 * address and builds the helpers. onResume fetches the container from the repository and closes
 * the host activity if there is none; otherwise it redraws, may start a BLE firmware upgrade, and
 * registers for bus events, which onPause unregisters. Main-thread event handlers either redraw or
 * close the activity. Each redraw stops the refresh timer, updates the menu, header and fields,
 * applies a look for each state, and then restarts the timer with the current container.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.ScreenUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyIdentified;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestForceRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.CliqKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyActions;
import com.assaabloy.stg.cliqconnect.main.KeyRefreshTimer;
import com.assaabloy.stg.cliqconnect.main.KeyUiUtil;
import com.assaabloy.stg.cliqconnect.main.UpdateButton;
import com.assaabloy.stg.cliqconnect.main.util.UpdateButtonUtil;

import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeyDetailsFragment extends Fragment {
    public static final String TAG = "KeyDetailsFragment";
    private final Logger logger = new Logger(this, TAG);
    /**
     * Keyed by MAC address and read again on every resume and every status update, so the fragment
     * never holds the only reference to the live data.
     */
    private final UnmodifiableRepository<MacAddress, BleKeyContainer> repository;
    private final KeyUiUtil keyUiUtil;
    private KeyActions keyActions;
    /**
     * Null until the first onResume; every drawing method assumes it is set, which the
     * registration order in onResume relies on.
     */
    private BleKeyContainer keyContainer;
    private MacAddress macAddress;
    private KeyRefreshTimer keyRefreshTimer;

    private TextView batteryLevel;
    private TextView marking;
    private TextView id;
    private TextView mksId;
    private TextView headerMarking;
    private TextView headerName;
    private ImageView headerIcon;
    private TextView keyStatusInfo;
    private UpdateButton updateButton;
    private TextView asicFirmware;
    private TextView bleFirmware;
    private View bleFwUpgradeInfo;
    private TextView bleFwInfo;

    /**
     * Package-private so another repository can be passed in; the public no-argument constructor
     * below uses the shared factory repository, and the framework needs that constructor when it
     * re-creates the fragment.
     */
    KeyDetailsFragment(final UnmodifiableRepository<MacAddress, BleKeyContainer> repository) {
        this.repository = repository;
        this.keyUiUtil = KeyUiUtil.getInstance();
    }

    public KeyDetailsFragment() {
        this(BleKeyContainerRepositoryFactory.getRepository());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        logger.debug(String.format("onPrepareOptionsMenu(menu=[%s])", menu));
        updateMenuItems();
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The holder comes from the host activity and is null until that activity has built its menu,
     * so nothing is set up before then; any host other than KeyDetailsActivity only logs an
     * assertion.
     */
    private void updateMenuItems() {
        logger.debug("updateMenuItems()");
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (activity instanceof KeyDetailsActivity) {
            KeyDetailsActivity keyDetailsActivity = (KeyDetailsActivity) activity;
            KeyUiUtil.MenuActionsItemHolder menuActionsItemHolder = keyDetailsActivity.getMenuActionsItemHolder();
            if (null != keyContainer && null != menuActionsItemHolder) {
                keyUiUtil.setupSecondaryActionsMenu(menuActionsItemHolder, keyContainer);
            }
        } else {
            logger.assertion("The current activity is of unknown type.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));
        // keyUiUtil gets the first chance at the item, and the superclass is asked only when it
        // reports that it did not handle it.
        return keyUiUtil.onActionsMenuItemClick(item, keyContainer) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(bundle=[%s])", savedInstanceState));

        keyActions = new KeyActions(requireActivity());
        setHasOptionsMenu(true);
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // launcher must always supply the address bundle.
        macAddress = getMacAddressExtra(requireArguments());
        keyRefreshTimer = new KeyRefreshTimer();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        headerIcon = view.findViewById(R.id.fragment_details_icon);
        headerName = view.findViewById(R.id.fragment_details_name);
        headerMarking = view.findViewById(R.id.fragment_details_marking);
        keyStatusInfo = view.findViewById(R.id.fragment_details_key_container_status_info);
        bleFwInfo = view.findViewById(R.id.fragment_details_key_container_ble_fw_info);
        View updateButtonParentView = view.findViewById(R.id.constraintLayout_button_update);
        ImageView updateButtonIconView = view.findViewById(R.id.imageView_button_update_icon);
        TextView updateButtonTextView = view.findViewById(R.id.textView_button_update);

        updateButton = new UpdateButton(updateButtonParentView, updateButtonIconView, updateButtonTextView);

        bleFirmware = view.findViewById(R.id.textView_fragment_details_device_firmware_value);
        bleFwUpgradeInfo = view.findViewById(R.id.fragment_details_ble_fw_upgrade_container);
        // The upgrade panel starts hidden and becomes visible only when a redraw in the identified
        // or error state finds an upgrade available.
        hideBleFwUpgrade();
        asicFirmware = view.findViewById(R.id.textView_fragment_details_key_asic_firmware_value);
        mksId = view.findViewById(R.id.fragment_details_mks_id_value);
        id = view.findViewById(R.id.textView_fragment_details_key_id_value);
        batteryLevel = view.findViewById(R.id.textView_key_details_battery_level_value);
        marking = view.findViewById(R.id.textView_fragment_details_marking);

        // mutate() keeps later changes to this drawable from being shared with other uses of the
        // same resource.
        headerIcon.setImageDrawable(getDrawable(R.drawable.ic_key_only).mutate());

        return view;
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        // No events arrive while paused, which is why onResume reads the repository again instead
        // of trusting the last container.
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");

        // Read again on each resume so that changes made while the fragment was paused are shown.
        keyContainer = repository.get(macAddress);

        if (null == keyContainer) {
            // With no container for this address there is nothing to show, so the host activity is
            // closed and no events are registered.
            requireActivity().finish();
        } else {
            updateCliqKeyView();

            // This is checked on every resume, so the upgrade is requested each time the screen
            // returns while the condition still holds.
            if (keyContainer.isIdentified() && KeyUiUtil.isBleFwUpgradeAvailable(keyContainer)) {
                keyActions.upgradeBleFw(keyContainer);
            }

            // Registering last ensures that no event handler runs before keyContainer has been
            // set.
            EventBusProvider.registerIfNotRegistered(this);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyIdentified event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        updateCliqKeyView();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyStatusUpdated event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));
        // Unlike identification, a status update fetches the container again before redrawing.
        keyContainer = repository.get(macAddress);
        updateCliqKeyView();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestForceRemoval event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        requireActivity().finish();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyUnpairingSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        requireActivity().finish();
    }

    /**
     * The value is read from the fragment arguments under the key EXTRA_KEY_MAC_ADDRESS; if the
     * key is absent, null is returned.
     */
    private MacAddress getMacAddressExtra(Bundle savedInstanceState) {
        return (MacAddress) savedInstanceState.getSerializable("EXTRA_KEY_MAC_ADDRESS");
    }

    /**
     * The timer is stopped before the view is rebuilt and restarted afterwards, so it always runs
     * against the container that was just drawn.
     */
    private void updateCliqKeyView() {
        keyRefreshTimer.stop();
        updateMenuItems();
        updateHeaderInformation();
        updateMainInformation();
        refreshView(keyContainer.getStatus());
        keyRefreshTimer.start(keyContainer);
    }

    private void refreshView(AbstractKeyContainer.State keyStatus) {
        // Over-the-air states share a look with their ordinary counterparts: OAD_AVAILABLE looks
        // like AVAILABLE and OAD_CONNECTING like CONNECTING. An unlisted state only logs and
        // leaves the view as it was.
        switch (keyStatus) {
            case DISCONNECTED:
                setStatusOffline();
                break;
            case AVAILABLE:
            case OAD_AVAILABLE:
                setStatusAvailable();
                break;
            case CONNECTING:
            case OAD_CONNECTING:
                setStatusConnecting();
                break;
            case PAIRING:
                setStatusPairing();
                break;
            case IDENTIFYING:
                setStatusIdentifying();
                break;
            case IDENTIFIED:
                setStatusIdentified();
                break;
            case OAD_UPGRADING:
                setStatusOadUpgrading();
                break;
            case ERROR:
                setStatusError();
                break;
            default:
                logger.error(String.format(Locale.ROOT, "Key has unknown status %s.", keyContainer.getStatus()));
                break;
        }
    }

    private void updateHeaderInformation() {
        // The header title uses the long or the short generic key string, depending on screen
        // size.
        headerName.setText(getString(ScreenUtil.isScreenLarge() ? R.string.generic_key_long : R.string.generic_key_short));
        headerMarking.setText(getCalculatedMarking());
    }

    private void updateMainInformation() {
        // If the string resource is "Unknown", each missing field shows "<Unknown>".
        String unknown = String.format("<%s>", getString(R.string.generic_unknown));
        if (null == keyContainer.getCliqKey()) {
            asicFirmware.setText(unknown);
            mksId.setText(unknown);
            id.setText(unknown);
            marking.setText(unknown);
            batteryLevel.setText(unknown);
        } else {
            // requireNonNull throws NullPointerException if a CLIQ key exists but its firmware
            // version or MKS name is missing.
            asicFirmware.setText(Objects.requireNonNull(keyContainer.getFirmwareVersion()).trim());
            // For example, an aaCode of 12 and an MKS name of " ABC " show as "12:ABC";
            // Locale.ROOT keeps the digits plain ASCII.
            mksId.setText(String.format(Locale.ROOT, "%d:%s", keyContainer.getAaCode(), Objects.requireNonNull(keyContainer.getMksName()).trim()));
            // For example, gr 3 and uid 45 show as "3:45".
            id.setText(String.format(Locale.ROOT, "%d:%d", keyContainer.getGr(), keyContainer.getUid()));
            marking.setText(getCalculatedMarking());
            batteryLevel.setText(keyContainer.getBatteryLevel());
        }
        // The BLE line is filled only when both versions are known; it shows as "firmware
        // (software)", and otherwise as the unknown placeholder.
        boolean hasBleFirmwareInformation = keyContainer.hasBleFirmwareVersion() && keyContainer.hasBleSoftwareVersion();
        bleFirmware.setText(hasBleFirmwareInformation ? String.format("%s (%s)", keyContainer.getBleFirmwareVersion().toString(), keyContainer.getBleSoftwareVersion()) : unknown);
    }

    private String getCalculatedMarking() {
        // In OAD mode the generic OAD label replaces the key's own marking, both in the header and
        // in the marking field.
        return keyContainer.isOadMode() ? getString(R.string.generic_oad) : keyContainer.getMarking();
    }

    private void setStatusOffline() {
        setHeaderColorThemeDisconnected();
        UpdateButtonUtil.setOffline(updateButton);
        hideKeyStatus();
        hideBleFwUpgrade();
    }

    private void setStatusAvailable() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setAvailable(updateButton);
        hideKeyStatus();
        hideBleFwUpgrade();
    }

    private void setStatusConnecting() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setConnecting(updateButton);
        hideKeyStatus();
        hideBleFwUpgrade();
    }

    private void setStatusPairing() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setPairing(updateButton);
        hideKeyStatus();
        hideBleFwUpgrade();
    }

    private void setStatusIdentifying() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setIdentifying(updateButton);
        hideKeyStatus();
        hideBleFwUpgrade();
    }

    /**
     * Identified and error are the only states that show the key status text and may show the
     * upgrade panel; the busy colour is set first, and keyUiUtil then sets up the main action.
     */
    private void setStatusIdentified() {
        setHeaderColorThemeBlue();
        setButtonColorThemeBusy();
        keyUiUtil.setupMainAction(updateButton, keyContainer);
        showKeyStatusIfAvailable();
        showBleFwUpgradeIfUpgradeAvailable();
    }

    private void setStatusOadUpgrading() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setUpgrading(updateButton);
        hideKeyStatus();
        hideBleFwUpgrade();
    }

    /**
     * Unlike the disconnected state, an error keeps the blue header.
     */
    private void setStatusError() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setError(updateButton);
        showKeyStatusIfAvailable();
        showBleFwUpgradeIfUpgradeAvailable();
    }

    private void setHeaderColorThemeDisconnected() {
        headerName.setTextColor(getColor(R.color.assa_abloy_disabled));
        headerMarking.setTextColor(getColor(R.color.assa_abloy_disabled));
    }

    private void setHeaderColorThemeBlue() {
        headerName.setTextColor(getColor(R.color.assa_abloy_blue_90));
        headerMarking.setTextColor(getColor(R.color.assa_abloy_blue_90));
    }

    private void setButtonColorThemeBusy() {
        updateButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
    }

    private void showKeyStatusIfAvailable() {
        // keyUiUtil decides both the text and whether the status line is visible.
        keyUiUtil.setupKeyStatusText(keyStatusInfo, keyContainer);
    }

    private void hideKeyStatus() {
        keyStatusInfo.setVisibility(View.GONE);
    }

    private void showBleFwUpgradeIfUpgradeAvailable() {
        // This is the same condition that triggers the automatic upgrade in onResume.
        if (keyContainer.isIdentified() && KeyUiUtil.isBleFwUpgradeAvailable(keyContainer)) {
            showBleFwUpgrade();
        } else {
            hideBleFwUpgrade();
        }
    }

    private void showBleFwUpgrade() {
        bleFwUpgradeInfo.setVisibility(View.VISIBLE);
        bleFwInfo.setVisibility(View.VISIBLE);
    }

    private void hideBleFwUpgrade() {
        bleFwUpgradeInfo.setVisibility(View.GONE);
        bleFwInfo.setVisibility(View.GONE);
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so colours
     * and drawables can only be read while it is attached.
     */
    private int getColor(int colorId) {
        return ContextCompat.getColor(requireActivity(), colorId);
    }

    private Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(requireActivity(), drawableId);
    }
}
