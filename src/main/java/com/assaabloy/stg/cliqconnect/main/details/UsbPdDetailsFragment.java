/*
 * Shows the details of one UsbPd, looked up in a repository by the serial number passed in the
 * fragment arguments, and keeps the screen current while it is resumed. onCreate reads the serial
 * number and makes the refresh timer. onCreateView binds the views. Only after both does onResume
 * re-read the UsbPd and call refreshView, which fills the header, the key fields, the PD firmware
 * and the update button, then restarts the timer. Event-bus events refresh the screen or finish
 * the activity while the fragment is registered, between onResume and onPause. The activity also
 * finishes when the UsbPd is no longer in the repository.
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
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyRefreshTimer;
import com.assaabloy.stg.cliqconnect.main.KeyUiUtil;
import com.assaabloy.stg.cliqconnect.main.UpdateButton;
import com.assaabloy.stg.cliqconnect.main.util.UpdateButtonUtil;

import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsbPdDetailsFragment extends Fragment {
    public static final String TAG = "BlePdDetailsFragment";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Read-only source of UsbPd objects keyed by serial number; it is queried again on each resume
     * and status event, so removals show up.
     */
    private final UnmodifiableRepository<String, UsbPd> repository;

    private ImageView headerIcon;
    private TextView headerName;
    private TextView headerMarking;
    private UpdateButton updateButton;

    private TextView pdFirmware;
    private TextView keyAsicFirmware;
    private TextView keyMksId;
    private TextView keyId;
    private TextView keyMarking;
    private TextView keyBatteryLevel;

    private final KeyUiUtil keyUiUtil;
    /**
     * Set once in onCreate from the arguments and used as the repository key afterwards.
     */
    private String serialNumber;
    private KeyRefreshTimer keyRefreshTimer;
    /**
     * The latest repository lookup; it is null if the UsbPd is missing, and refreshView must not
     * run then.
     */
    private UsbPd usbPd;

    // Used by the framework.
    public UsbPdDetailsFragment() {
        // The no-argument constructor takes the factory's repository; the package-private one
        // below lets another repository be supplied.
        this(UsbPdRepositoryFactory.getRepository());
    }

    UsbPdDetailsFragment(UnmodifiableRepository<String, UsbPd> repository) {
        this.repository = repository;
        keyUiUtil = KeyUiUtil.getInstance();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        logger.debug(String.format("onPrepareOptionsMenu(menu=[%s])", menu));
        // The menu items are updated before the superclass call.
        updateMenuItems();
        super.onPrepareOptionsMenu(menu);
    }

    /*************************************************************************
     * MENU                                                                  *
     *************************************************************************/

    private void updateMenuItems() {
        logger.debug("updateMenuItems()");

        // requireActivity throws IllegalStateException if the fragment is not attached.
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (activity instanceof UsbPdDetailsActivity) {
            final KeyUiUtil.MenuActionsItemHolder
                    menuActionsItemHolder = ((UsbPdDetailsActivity) activity).getMenuActionsItemHolder();

            // Both checks are needed: usbPd can still be null from the lookup in onCreate, and the
            // holder comes from the activity. The menu is left unchanged when either is missing.
            if (usbPd != null && menuActionsItemHolder != null) {
                keyUiUtil.setupSecondaryActionsMenu(menuActionsItemHolder, usbPd);
            }
        } else {
            // For any other activity type, only an assertion is logged and the menu is not
            // touched.
            logger.assertion("The current activity is of unknown type.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));
        // keyUiUtil handles the item first; the superclass sees it only when keyUiUtil returns
        // false.
        return keyUiUtil.onActionsMenuItemClick(item, usbPd) || super.onOptionsItemSelected(item);
    }

    /*************************************************************************
     * LIFE CYCLE                                                            *
     *************************************************************************/

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        logger.debug(String.format("onCreate(bundle=[%s])", bundle));

        // Without this, the framework would not call onPrepareOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);

        // requireArguments throws if no arguments were set. A missing serial-number entry gives
        // null.
        serialNumber = getSerialNumber(requireArguments());
        // The timer must exist before refreshView, which stops and starts it.
        keyRefreshTimer = new KeyRefreshTimer();

        // An early lookup, so the menu can be prepared before onResume runs.
        usbPd = repository.get(serialNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_details, container, false);

        headerIcon = view.findViewById(R.id.fragment_details_icon);
        headerName = view.findViewById(R.id.fragment_details_name);
        headerMarking = view.findViewById(R.id.fragment_details_marking);
        View updateButtonLayout = view.findViewById(R.id.constraintLayout_button_update);
        ImageView updateButtonIcon = view.findViewById(R.id.imageView_button_update_icon);
        TextView updateButtonText = view.findViewById(R.id.textView_button_update);
        updateButton = new UpdateButton(updateButtonLayout, updateButtonIcon, updateButtonText);

        ((TextView) view.findViewById(R.id.textView_fragment_details_device_firmware_title)).setText(getString(R.string.device_programming_device_firmware));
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
        // This pairs with the registration in onResume, so events reach this fragment only while
        // it is resumed.
        EventBusProvider.unregisterIfRegistered(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");

        // The lookup is repeated because the UsbPd may have left the repository while the fragment
        // was paused. When it is null, the activity finishes and the fragment neither refreshes
        // nor registers.
        usbPd = repository.get(serialNumber);
        if (usbPd == null) {
            requireActivity().finish();
        } else {
            refreshView();
            // Registration comes after the first refresh, so no event handler runs before the
            // views hold data.
            EventBusProvider.registerIfNotRegistered(this);
        }
    }

    /*************************************************************************
     * EVENTS                                                                *
     *************************************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyIdentified event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // The cached usbPd is reused here without a new lookup, unlike the status event below.
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyStatusUpdated event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        usbPd = repository.get(serialNumber);
        // A detached PD has left the repository: the screen closes, as onResume does.
        if (usbPd == null) {
            requireActivity().finish();
            return;
        }
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestPdRemovalSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        requireActivity().finish();
    }

    /*************************************************************************
     * GUI                                                                  *
     *************************************************************************/

    private String getSerialNumber(Bundle bundle) {
        // Returns null when the "EXTRA_SERIAL_NUMBER" entry is absent.
        return bundle.getString("EXTRA_SERIAL_NUMBER");
    }

    /**
     * Needs usbPd to be non-null and the views to be bound. The timer is stopped first and
     * restarted last with the current usbPd, so each refresh leaves one timer running on the
     * latest object.
     */
    private void refreshView() {
        keyRefreshTimer.stop();
        updateMenuItems();
        updateHeaderInformation();
        updateMainInformation();
        refreshView(usbPd.getStatus());
        keyRefreshTimer.start(usbPd);
    }

    /**
     * Only DISCONNECTED uses the disabled header colours; every other listed state uses the blue
     * theme and its own button setup.
     */
    private void refreshView(AbstractKeyContainer.State state) {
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
                // This runs after setStatusIdentifying, so this text is what the button ends with.
                // For example, if the string is "Insert key", the button reads "Insert key...".
                updateButton.setText(String.format("%s...", getString(R.string.generic_insert_key)));
                break;
            case IDENTIFIED:
                setStatusIdentified();
                break;
            case ERROR:
                setStatusError();
                break;
            default:
                // Reached only for a State constant not listed above; the button and header keep
                // their previous look.
                logger.assertion(String.format("Unknown USB PD status: %s", usbPd.getStatus()));
                break;
        }
    }

    private void updateHeaderInformation() {
        // The icon depends only on whether a key is present, not on the connection state.
        headerIcon.setImageDrawable(getDrawable(usbPd.hasCliqKey() ? R.drawable.ic_pd : R.drawable.ic_pd_empty));
        // The long or short name is chosen by screen size on each refresh.
        headerName.setText(getString(ScreenUtil.isScreenLarge() ? R.string.generic_mpd_long : R.string.generic_mpd_short));
        headerMarking.setText(usbPd.getSerialNumber());
    }

    private void updateMainInformation() {
        // The placeholder wraps the localized word in angle brackets; for example, "Unknown"
        // becomes "<Unknown>".
        final String unknown = String.format("<%s>", getString(R.string.generic_unknown));

        CliqKey cliqKey = usbPd.getCliqKey();

        // With no key, all five key fields show the placeholder, so values from an earlier key are
        // not left on screen.
        if (cliqKey == null) {
            keyAsicFirmware.setText(unknown);
            keyMksId.setText(unknown);
            keyId.setText(unknown);
            keyMarking.setText(unknown);
            keyBatteryLevel.setText(unknown);
        } else {
            // With a key present, a null firmware version throws NullPointerException instead of
            // showing the placeholder.
            keyAsicFirmware.setText(Objects.requireNonNull(usbPd.getFirmwareVersion()).trim());
            // For example, aaCode 12 and MKS name " Main " give "12:Main". Locale.ROOT keeps the
            // digits ASCII in every locale.
            keyMksId.setText(String.format(Locale.ROOT, "%d:%s", usbPd.getAaCode(), Objects.requireNonNull(usbPd.getMksName()).trim()));
            // For example, gr 3 and uid 1042 give "3:1042".
            keyId.setText(String.format(Locale.ROOT, "%d:%d", usbPd.getGr(), usbPd.getUid()));
            keyMarking.setText(cliqKey.getMarking());
            // The level already carries its percent sign, e.g. "80%".
            keyBatteryLevel.setText(usbPd.getBatteryLevel());
        }

        // The PD firmware row is filled whether or not a key is present.
        setValueIfAvailable(pdFirmware, usbPd.getPdFirmwareVersion(), unknown);
    }

    /**
     * A null version shows defaultText; any other version shows its toString.
     */
    private void setValueIfAvailable(TextView textView, Version version, String defaultText) {
        if (version == null) {
            textView.setText(defaultText);
        } else {
            textView.setText(version.toString());
        }
    }

    private void setStatusOffline() {
        setHeaderColorThemeDisconnected();
        UpdateButtonUtil.setOffline(updateButton, R.string.generic_disconnected);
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
        // For the identified state, the button's main action is set up by keyUiUtil from the
        // current usbPd.
        keyUiUtil.setupMainAction(updateButton, usbPd);
    }

    private void setStatusError() {
        setHeaderColorThemeBlue();
        UpdateButtonUtil.setError(updateButton);
    }

    private void setHeaderColorThemeDisconnected() {
        headerName.setTextColor(getColor(R.color.assa_abloy_disabled));
        headerMarking.setTextColor(getColor(R.color.assa_abloy_disabled));
    }

    private void setHeaderColorThemeBlue() {
        headerName.setTextColor(getColor(R.color.assa_abloy_blue_90));
        headerMarking.setTextColor(getColor(R.color.assa_abloy_blue_90));
    }

    /**
     * requireActivity throws if the fragment is detached, so this is called only while the views
     * are in use.
     */
    private int getColor(int resId) {
        return ContextCompat.getColor(requireActivity(), resId);
    }

    private Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(requireActivity(), resId);
    }
}
