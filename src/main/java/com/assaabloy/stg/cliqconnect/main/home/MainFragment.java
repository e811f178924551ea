/*
 * Shows the home list of paired devices: it fills a MainAdapter with the selected BLE keys, the
 * selected BLE PDs and every USB PD, and hands row taps on to the matching details screen. The
 * adapter is built and loaded in onCreate, attached to the RecyclerView in onCreateView, and its
 * item count then drives the empty view and the tap-target prompt. That prompt is built in
 * onViewCreated. onResume registers on the event bus, where key and PD events either re-query the
 * repositories or only redraw rows. onResume also opens the license dialog until the license is
 * accepted, while the options menu starts discovery, settings, about or log mailing.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.FileLogger;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyIdentified;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.KeyContainerSelected;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.RequestPdRemovalSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestForceRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.CliqKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.BleKeySelectionListener;
import com.assaabloy.stg.cliqconnect.main.BlePdSelectionListener;
import com.assaabloy.stg.cliqconnect.main.UsbPdSelectionListener;
import com.assaabloy.stg.cliqconnect.main.about.AboutActivity;
import com.assaabloy.stg.cliqconnect.main.details.BlePdDetailsActivity;
import com.assaabloy.stg.cliqconnect.main.details.KeyDetailsActivity;
import com.assaabloy.stg.cliqconnect.main.details.UsbPdDetailsActivity;
import com.assaabloy.stg.cliqconnect.main.discovery.BleDeviceDiscoveryActivity;
import com.assaabloy.stg.cliqconnect.main.home.db.LicenseAgreementAcceptorFactory;
import com.assaabloy.stg.cliqconnect.main.settings.SettingsActivity;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainFragment extends Fragment implements BleKeySelectionListener, BlePdSelectionListener, UsbPdSelectionListener {

    static final String TAG = "MainFragment";

    private final Logger logger = new Logger(this, TAG);
    /**
     * Repositories are read-only views; selection repositories expose only the devices the user
     * has selected through listSelected.
     */
    private final UnmodifiableSelectionRepository<MacAddress, BlePd> blePdRepository;
    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeyRepository;
    private final UnmodifiableRepository<String, UsbPd> usbPdRepository;

    /**
     * Kept so onResume can pass it to showLicenseAgreement, which only logs it.
     */
    private View rootView;
    /**
     * Null until onCreateView runs, so refreshEmptyView must not be called earlier.
     */
    private View emptyView;
    private MainAdapter adapter;
    private MaterialTapTargetPrompt tapTargetPrompt;

    /**
     * 5 × 1000 ms = 5000 ms that the add-device prompt stays visible per showFor call.
     */
    private static final long TAP_TARGET_SHOW_IN_MILLIS = DateUtils.SECOND_IN_MILLIS * 5;

    /**
     * Takes the repositories as parameters so they can be supplied directly instead of through the
     * factories.
     */
    private MainFragment(@NotNull UnmodifiableSelectionRepository<MacAddress, BlePd> blePdRepository,
                         @NotNull UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeyRepository,
                         @NotNull UnmodifiableRepository<String, UsbPd> usbPdRepository) {

        this.blePdRepository = blePdRepository;
        this.bleKeyRepository = bleKeyRepository;
        this.usbPdRepository = usbPdRepository;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one fetches
     * the shared repositories from their factories.
     */
    public MainFragment() {
        this(BlePdRepositoryFactory.getSelectionRepository(),
                BleKeyContainerRepositoryFactory.getSelectionRepository(),
                UsbPdRepositoryFactory.getRepository());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        // The adapter must exist and be loaded here, before onCreateView attaches it and checks
        // its item count.
        adapter = getNewAdapter();

        reloadAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        // Registration happens on every resume but is undone only in onDestroyView, so events
        // still arrive while the fragment is paused or stopped. The "IfNotRegistered" guard keeps
        // repeated resumes from registering twice.
        EventBusProvider.registerIfNotRegistered(this);

        // Re-checked on every resume until the license is accepted; showLicenseAgreement keeps a
        // second dialog from stacking.
        if (shouldShowLicenseAgreement()) {
            showLicenseAgreement(rootView);
        }

        refreshDeviceList();
        refreshEmptyView();
        refreshTapTarget();
    }

    private void refreshEmptyView() {
        // The empty view and the tap-target prompt both key off an item count of zero.
        boolean isEmpty = adapter.getItemCount() == 0;
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        emptyView = rootView.findViewById(android.R.id.empty);

        View floatingActionButton = rootView.findViewById(R.id.empty_keys_add_button);
        floatingActionButton.setOnClickListener(view -> {
            logger.info("onClick(view=[hidden])");
            startBleFinderActivity();
        });

        RecyclerView recyclerView = rootView.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The adapter was already filled in onCreate, so the empty view is correct even before the
        // first resume.
        refreshEmptyView();

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built once per view and aimed at the add button; refreshTapTarget then shows or
        // dismisses it depending on the list.
        tapTargetPrompt = new MaterialTapTargetPrompt.Builder(this)
                .setBackgroundColour(ContextCompat
                        .getColor(requireContext(), R.color.assa_abloy_blue_90_alpha_10))
                .setTarget(R.id.empty_keys_add_button)
                .setPrimaryText(R.string.my_devices_urge_to_add_device)
                .create();
    }

    /**
     * Unpairing, force removal, PD removal and container selection change which devices are
     * listed, so these handlers re-query the repositories.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull CliqKeyUnpairingSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        reloadAndRefreshDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@SuppressWarnings("unused") @NonNull BleKeyRequestForceRemoval event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        reloadAndRefreshDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@SuppressWarnings("unused") @NonNull RequestPdRemovalSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        reloadAndRefreshDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@SuppressWarnings("unused") @NonNull KeyContainerSelected event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        reloadAndRefreshDeviceList();
    }

    /**
     * Identification and status updates change only the contents of existing rows, so the adapter
     * is redrawn without reloading its data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@SuppressWarnings("unused") @NonNull CliqKeyIdentified event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@SuppressWarnings("unused") @NonNull CliqKeyStatusUpdated event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));
        refreshDeviceList();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Starts from an empty menu so only the items from menu_main are shown.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info(String.format("onOptionsItemSelected(item=[%s])", item));

        // Handled items return true; anything else goes to the superclass, which decides whether
        // it was consumed.
        switch (item.getItemId()) {
            case R.id.item_menu_main_add:
                startBleFinderActivity();
                break;

            case R.id.item_menu_main_settings:
                startSettingsActivity();
                break;

            case R.id.item_menu_main_about:
                startAboutActivity();
                break;

            case R.id.item_menu_main_send_diagnostic_log:
                mailLogFile();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView()");
        // Paired with the registration in onResume; the guard makes this harmless if registration
        // never happened.
        EventBusProvider.unregisterIfRegistered(this);
        super.onDestroyView();
    }

    @Override
    public void onSelection(@NotNull BleKeyContainer bleKey) {
        logger.debug(String.format("onSelection(key=[%s])", bleKey));
        startKeyDetailsActivity(bleKey);
    }

    @Override
    public void onSelection(UsbPd usbPd) {
        logger.debug(String.format("onSelection(usbPd=[%s])", usbPd));
        startKeyDetailsActivity(usbPd);
    }

    @Override
    public void showKeyDetails(BlePd pd) {
        logger.debug(String.format("onSelection(blePd=[%s])", pd));
        startKeyDetailsActivity(pd);
    }

    /**
     * The dialog tag must match the one isLicenseAgreementShown looks for, or each resume would
     * add another dialog.
     */
    public void showLicenseAgreement(View view) {
        logger.debug(String.format("showLicenseAgreement(view=[%s])", view));
        FragmentManager fragmentManager = requireFragmentManager();

        if (!isLicenseAgreementShown(fragmentManager)) {
            DialogFragment dialog = new LicenseAgreementQuestionDialogFragment();
            dialog.show(fragmentManager, "LicenseAgreementQuestionDialogFragment");
        }
    }

    void mailLogFile() {
        // The cast requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException.
        FileLogger.getInstance().mailLogFile((AppCompatActivity) requireActivity());
    }


    private boolean shouldShowTapTarget() {
        return adapter.getItemCount() == 0;
    }

    private static boolean isLicenseAgreementShown(FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag("LicenseAgreementQuestionDialogFragment") != null;
    }

    @NotNull
    MainAdapter getNewAdapter() {
        // This fragment serves as all three selection listeners, so row taps come back to its
        // onSelection and showKeyDetails methods.
        return new MainAdapter(this, this, this);
    }

    /**
     * Order matters: the data is replaced first, so the empty view, the redraw and the prompt all
     * see the new item count.
     */
    private void reloadAndRefreshDeviceList() {
        reloadAdapter();
        refreshEmptyView();
        refreshDeviceList();
        refreshTapTarget();
    }

    private void refreshTapTarget() {
        if (shouldShowTapTarget()) {
            // Example: with no devices the prompt is shown for 5000 ms; once one device exists it
            // is dismissed.
            tapTargetPrompt.showFor(TAP_TARGET_SHOW_IN_MILLIS);
        } else {
            tapTargetPrompt.dismiss();
        }
    }

    private void reloadAdapter() {
        // Only the selected BLE keys and BLE PDs are listed, but every USB PD in the repository
        // is.
        adapter.setData(bleKeyRepository.listSelected(),
                blePdRepository.listSelected(),
                usbPdRepository.listAll());
    }

    private void refreshDeviceList() {
        // Locale.ROOT keeps the number format in the log the same whatever the device locale is.
        logger.verbose(String.format(Locale.ROOT, "Size of adapter: %d", adapter.getItemCount()));
        // Redraws every row without changing the adapter's data; callers reload first when
        // membership has changed.
        adapter.notifyDataSetChanged();
    }

    boolean shouldShowLicenseAgreement() {
        // A new acceptor is fetched on each call, so acceptance recorded elsewhere is seen on the
        // next resume.
        return !new LicenseAgreementAcceptorFactory().get().hasBeenAccepted();
    }

    private void startBleFinderActivity() {
        Intent intent = new Intent(getActivity(), BleDeviceDiscoveryActivity.class);
        startActivity(intent);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void startAboutActivity() {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        startActivity(intent);
    }

    /**
     * BLE keys and BLE PDs are identified by MAC address, USB PDs by serial number, each under its
     * own extra key.
     */
    private void startKeyDetailsActivity(BleKeyContainer selectedKey) {
        Intent intent = new Intent(getActivity(), KeyDetailsActivity.class);
        intent.putExtra("EXTRA_KEY_MAC_ADDRESS",
                selectedKey.getMacAddress());

        startActivity(intent);
    }

    private void startKeyDetailsActivity(BlePd pd) {
        Intent intent = new Intent(getActivity(), BlePdDetailsActivity.class);
        intent.putExtra("EXTRA_MAC_ADDRESS", pd.getMacAddress());

        startActivity(intent);
    }

    private void startKeyDetailsActivity(UsbPd usbPd) {
        Intent intent = new Intent(getActivity(), UsbPdDetailsActivity.class);
        intent.putExtra("EXTRA_SERIAL_NUMBER", usbPd.getSerialNumber());

        startActivity(intent);
    }

    // Lets tests replace the adapter without reflection.
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
            // Avoid instantation
        }

        /**
         * onCreate assigns this field itself, so a replacement set before onCreate is overwritten.
         * The RecyclerView only uses whichever adapter is in the field when onCreateView runs.
         */
        static void setAdapter(MainFragment fragment, MainAdapter mainAdapter) {
            fragment.adapter = mainAdapter;
        }
    }
}
