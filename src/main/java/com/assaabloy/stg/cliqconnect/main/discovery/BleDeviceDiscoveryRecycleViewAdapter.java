/*
 * Backs a RecyclerView that lists nearby BLE key and PD connections the user may still select. The
 * adapter keeps one mixed list of key and PD connections. The constructor seeds it. refreshAll
 * adds unselected repository devices whose live connection passes the selectable predicate, then
 * sorts. The two refresh overloads add or remove a single connection as its state changes. While a
 * connection is listed, the adapter is its UI listener and relays each status change to the event
 * bus. Tapping an unselected row posts a select request and stops listening to that connection;
 * the row goes away only on a later refresh.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionManager;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.function.Predicate;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.ScreenUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestBleKeySelect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdSelect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.IteratorUtils;

/**
 * Serves as its own row click listener and as UI listener for listed connections: adding a
 * connection to the list registers it, and removing one unregisters it.
 */
class BleDeviceDiscoveryRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, BleCliqKeyConnection.Listener, BleCliqPdConnection.Listener {

    private static final String TAG = "BleDeviceDiscoveryRecyc";
    private final Logger logger = new Logger(this, TAG);

    private final BleCliqKeyConnectionManager keyConnectionManager;
    private final BleCliqPdConnectionManager pdConnectionManager;
    private final LayoutInflater inflater;
    /**
     * Despite the name, holds both BleCliqKeyConnection and BleCliqPdConnection entries; item
     * count, item id and binding all read from it, and onBindViewHolder dispatches on each entry's
     * runtime type.
     */
    private final List<BleCliqConnection> keyContainerItems;

    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeySelectionRepository;
    private final UnmodifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository;
    private final UnmodifiableRepository<MacAddress, BlePd> blePdRepository;
    private final UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository;

    /**
     * Uses the shared connection managers and repository factories and starts with empty
     * connection lists, so rows appear only after refreshAll or refresh.
     */
    BleDeviceDiscoveryRecycleViewAdapter() {
        this(BleCliqKeyConnectionManager.getInstance(),
                BleCliqPdConnectionManager.getInstance(),
                new ArrayList<BleCliqKeyConnection>(),
                new ArrayList<BleCliqPdConnection>(),
                BleKeyContainerRepositoryFactory.getSelectionRepository(),
                BlePdRepositoryFactory.getSelectionRepository(),
                BlePdRepositoryFactory.getRepository(),
                BleKeyContainerRepositoryFactory.getRepository());
    }

    /**
     * Copies the given connections into a new list, keys before PDs, so later changes to the
     * caller's lists do not affect the adapter; each given connection gets this adapter as UI
     * listener.
     */
    BleDeviceDiscoveryRecycleViewAdapter(
            BleCliqKeyConnectionManager keyConnectionManager,
            BleCliqPdConnectionManager pdConnectionManager,
            List<BleCliqKeyConnection> keyConnections,
            List<BleCliqPdConnection> pdConnections,
            UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeySelectionRepository,
            UnmodifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository,
            UnmodifiableRepository<MacAddress, BlePd> blePdRepository,
            UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository) {

        this.keyConnectionManager = keyConnectionManager;
        this.pdConnectionManager = pdConnectionManager;

        this.keyContainerItems = new ArrayList<>();
        this.keyContainerItems.addAll(keyConnections);
        for (BleCliqKeyConnection connection : keyConnections) {
            connection.registerUiListener(this);
        }
        this.keyContainerItems.addAll(pdConnections);
        for (BleCliqPdConnection connection : pdConnections) {
            connection.registerUiListener(this);
        }

        this.inflater = (LayoutInflater) ContextProvider.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bleKeySelectionRepository = bleKeySelectionRepository;
        this.blePdSelectionRepository = blePdSelectionRepository;
        this.blePdRepository = blePdRepository;
        this.bleKeyRepository = bleKeyRepository;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // initializeRowView creates the ItemViewHolder and wires its child views before the row is
        // returned.
        View convertView = initializeRowView(parent);

        // The holder was stored as the row view's tag.
        return (RecyclerView.ViewHolder) convertView.getTag();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        // getItem returns null for a position outside the list; null fails both instanceof checks
        // and lands in the assertion branch.
        BleCliqConnection connection = getItem(position);
        if (connection instanceof BleCliqKeyConnection) {
            updateRowView(holder, (BleCliqKeyConnection) connection);

        } else if (connection instanceof BleCliqPdConnection) {
            updateRowView(holder, (BleCliqPdConnection) connection);

        } else {
            logger.assertion("Unknown device: " + connection);
        }

    }

    @Override
    public long getItemId(int position) {
        BleCliqConnection connection = getItem(position);
        // Uses the MAC address as a numeric id, and -1 when the position has no item.
        return connection == null ? -1 : connection.getMacAddress().toLong();
    }

    @Override
    public int getItemCount() {
        return keyContainerItems.size();
    }

    /**
     * Only adds rows: a connection already listed stays even if it has since been selected or gone
     * out of range, because removal happens only in the refresh overloads.
     */
    void refreshAll() {
        logger.debug("refreshAll()");

        // Iterate over not selected BLE PDs. If a selectable connection exists that is not listed yet, add it.
        final List<BlePd> notSelectedPds = IteratorUtils.toList(
                IterableUtils.filteredIterable(blePdRepository.listAll(), new IsBlePdNotSelected()).iterator());

        Predicate<BleCliqPdConnection> areBlePdsFoundAndNotSelectedPredicate = new IsBlePdConnectionSelectableAndNotSelectedPredicate();
        // A PD is added only when it is in the repository and not selected, the manager still
        // holds a connection for its MAC, and the predicate accepts that connection; contains()
        // prevents a second row and a second listener registration.
        for (BlePd pd : notSelectedPds) {
            BleCliqPdConnection connection = pdConnectionManager.get(pd.getMacAddress());
            if (connection != null && areBlePdsFoundAndNotSelectedPredicate.test(connection)) {
                if (!keyContainerItems.contains(connection)) {
                    keyContainerItems.add(connection);
                    connection.registerUiListener(this);
                }
            }
        }

        // Iterate over BLE keys and do the same as above.
        final List<BleKeyContainer> notSelectedBleKeys = IteratorUtils.toList(
                IterableUtils.filteredIterable(bleKeyRepository.listAll(), new IsBleKeyNotSelected()).iterator());

        final Predicate<BleCliqKeyConnection> areBleKeysFoundAndNotSelectedPredicate = new IsBleKeyConnectionSelectableAndNotSelectedPredicate();
        for (BleKeyContainer key : notSelectedBleKeys) {
            BleCliqKeyConnection connection = keyConnectionManager.get(key.getMacAddress());
            if (connection != null && areBleKeysFoundAndNotSelectedPredicate.test(connection)) {
                if (!keyContainerItems.contains(connection)) {
                    keyContainerItems.add(connection);
                    connection.registerUiListener(this);
                }
            }
        }

        // Sorting happens only here, so connections appended by the refresh overloads stay at the
        // end until the next refreshAll.
        sort();
        notifyDataSetChanged();
    }

    /**
     * An unlisted key is added and listened to only if it passes the predicate and is not bonded.
     * A listed key is removed and unlistened only if it is in the key repository and is either
     * selected or bonded. For example, a listed key that becomes bonded but is not stored in the
     * repository stays listed.
     */
    void refresh(BleCliqKeyConnection keyConnection) {
        logger.verbose(String.format("refresh(key=[%s])", keyConnection));

        final int foundKeyPosition = keyContainerItems.indexOf(keyConnection);
        Predicate<BleCliqKeyConnection> isBleKey = new IsBleKeyConnectionSelectableAndNotSelectedPredicate();
        final boolean isKey = isBleKey.test(keyConnection);
        final boolean isBonded = keyConnection.isBonded();
        if (foundKeyPosition == -1 && isKey && !isBonded) {
            keyConnection.registerUiListener(this);
            keyContainerItems.add(keyConnection);

        } else if (foundKeyPosition == -1) {
            logger.verbose("Key does not meet criteria. Ignoring...");

        } else {
            MacAddress address = keyConnection.getMacAddress();
            if (bleKeyRepository.contains(address)
                    && (bleKeySelectionRepository.containsSelected(address) || isBonded)) {
                keyContainerItems.remove(foundKeyPosition);
                keyConnection.unregisterUiListener(this);

            } else {
                logger.verbose("Already added or bonded by other device. Ignoring...");
            }
        }

        // Notifies even on the ignore paths, so an already listed row is redrawn with the
        // connection's current range and signal.
        notifyDataSetChanged();
    }

    /**
     * Works like the key overload without the bonding checks: an unlisted PD is added when the
     * predicate accepts it, and a listed PD is removed only when it is both in the PD repository
     * and selected.
     */
    void refresh(BleCliqPdConnection pdConnection) {
        logger.verbose(String.format("refresh(pd=[%s])", pdConnection));

        final int foundPdPosition = keyContainerItems.indexOf(pdConnection);
        Predicate<BleCliqPdConnection> isBlePd = new IsBlePdConnectionSelectableAndNotSelectedPredicate();
        final boolean foundInRangeAndNotSelectedPd = isBlePd.test(pdConnection);
        if (foundPdPosition == -1 && foundInRangeAndNotSelectedPd) {
            keyContainerItems.add(pdConnection);
            pdConnection.registerUiListener(this);

        } else if (foundPdPosition == -1) {
            logger.verbose("PD does not meet criteria. Ignoring...");

        } else {
            MacAddress address = pdConnection.getMacAddress();
            if (blePdRepository.contains(address) && blePdSelectionRepository.containsSelected(address)) {
                keyContainerItems.remove(foundPdPosition);
                pdConnection.unregisterUiListener(this);
            } else {
                logger.verbose("Already added. Ignoring...");
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Bounds-checked lookup that returns null instead of throwing for positions such as -1 or
     * size().
     */
    BleCliqConnection getItem(int position) {
        return position >= 0 && position < keyContainerItems.size() ?
                keyContainerItems.get(position) : null;
    }

    /**
     * Reads the ItemViewHolder from the clicked view's tag; its isBleKey and macAddress come from
     * the last bind of that row.
     */
    @Override
    public void onClick(View buttonView) {
        logger.info("onClick(view=[hidden])");
        ItemViewHolder holder = (ItemViewHolder) buttonView.getTag();

        // A request is posted only if the device is not yet selected; an already selected device
        // falls through to the ignore branch.
        if (holder.isBleKey && !bleKeySelectionRepository.containsSelected(holder.macAddress)) {
            // Request selection of the key.
            EventBusProvider.post(new RequestBleKeySelect(holder.macAddress));
            // Once unregistered, this connection's status changes are no longer relayed by
            // onChanged; the row itself stays until a refresh removes it.
            BleCliqKeyConnection connection = keyConnectionManager.get(holder.macAddress);
            if (connection == null) {
                logger.warning("Could not find connection to unregister. Ignoring...");
            } else {
                connection.unregisterUiListener(this);
            }


        } else if (!holder.isBleKey && !blePdSelectionRepository.containsSelected(holder.macAddress)) {
            EventBusProvider.post(new RequestBlePdSelect(holder.macAddress));
            BleCliqPdConnection connection = pdConnectionManager.get(holder.macAddress);
            if (connection == null) {
                logger.warning("Could not find connection to unregister. Ignoring...");
            } else {
                connection.unregisterUiListener(this);
            }

        } else {
            logger.warning("Ignoring click event...");
        }
    }

    /**
     * Leaves the rows alone and forwards the key's MAC, RSSI, OAD mode and pairing mode to the
     * event bus as BleKeyStatusUpdated.
     */
    @Override
    public void onChanged(BleCliqKeyConnection connection) {
        logger.debug(String.format("onChanged(connection=[%s])", connection));

        EventBusProvider.post(new BleKeyStatusUpdated(
                connection.getMacAddress(),
                connection.getRssi(),
                connection.isInOadMode(),
                connection.getPairingMode()));
    }

    /**
     * PD counterpart of the key listener; only MAC and RSSI are published.
     */
    @Override
    public void onChanged(BleCliqPdConnection connection) {
        logger.debug(String.format("onChanged(connection=[%s])", connection));

        EventBusProvider.post(new BlePdStatusUpdated(
                connection.getMacAddress(),
                connection.getRssi()));
    }

    /**
     * Every new row's container starts clickable with this adapter as listener; the bind methods
     * later remove or restore the listener according to the row's state.
     */
    private View initializeRowView(ViewGroup parent) {
        // Inflate the BLE device list item view.
        View result = inflater.inflate(R.layout.listrow_add_devices, parent, false);

        // Setup row view holder that is used later on when updating the row.
        ItemViewHolder holder = new ItemViewHolder(result);
        holder.buttonContainerParent = result.findViewById(R.id.container);
        holder.buttonContainerParent.setOnClickListener(this);
        holder.buttonContainerParent.setEnabled(true);
        holder.statusText = result.findViewById(R.id.textView_listrow_add_devices_status);
        holder.marking = result.findViewById(R.id.textView_listrow_add_devices_marking);
        holder.deviceIcon = result.findViewById(R.id.listrow_add_devices_icon);
        holder.signalStrength = result.findViewById(R.id.imageView_listrow_add_devices_signal_strength);
        holder.deviceName = result.findViewById(R.id.textView_listrow_add_devices_name);
        result.setTag(holder);

        return result;
    }

    /**
     * Resets colors, icon, MAC and signal on every bind because RecyclerView reuses holders, so
     * values from a previously disabled or PD row must not carry over.
     */
    private void updateRowView(ItemViewHolder holder, BleCliqKeyConnection connection) {

        holder.isBleKey = true;

        // Shows the generic OAD label instead of the BLE name while the key is in OAD mode.
        holder.marking.setText(
                connection.isInOadMode() ? getString(R.string.generic_oad) : connection.getBleName());
        holder.deviceIcon.setImageDrawable(getDrawable(R.drawable.ic_key_only));
        Context context = ContextProvider.getApplicationContext();
        holder.deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        holder.deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        holder.macAddress = connection.getMacAddress();
        holder.deviceName.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_black_90));
        holder.marking.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        // Out-of-range keys get -100, which getSignalStrengthResId maps to ic_signal_0.
        holder.signalStrength.setImageDrawable(
                getDrawable(getSignalStrengthResId(
                        connection.isInRange() ? connection.getRssi() : -100)));

        // Selection is checked first; an unselected key that is bonded is drawn disabled and
        // non-clickable, the same as one that fails the selectable predicate.
        if (bleKeySelectionRepository.containsSelected(connection.getMacAddress())) {
            setRowSelected(holder, connection);

        } else if (isTimedOutOrOutOfRange(connection) || connection.isBonded()) {
            holder.deviceName.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
            holder.marking.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
            holder.statusText.setText(ContextProvider.getString(R.string.find_devices_out_of_range));
            holder.deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
            setKeyRowUnselectedTimeOut(holder);

        } else {
            // Clears status text left by an earlier disabled bind of this reused holder.
            holder.statusText.setText("");
            setKeyRowUnselected(holder);
        }

    }

    private void updateRowView(ItemViewHolder holder, BleCliqPdConnection connection) {

        holder.isBleKey = false;

        // PD rows show the MAC address as marking, where key rows show the BLE name.
        holder.marking.setText(connection.getMacAddress().toString());

        // The icon variant depends on range, while the signal icon below also drops to ic_signal_0
        // via -100.
        holder.deviceIcon.setImageDrawable(
                getDrawable(connection.isInRange() ? R.drawable.ic_pd : R.drawable.ic_pd_empty));
        Context context = ContextProvider.getApplicationContext();
        holder.deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
        holder.macAddress = connection.getMacAddress();
        holder.deviceName.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_black_90));
        holder.marking.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        holder.signalStrength.setImageDrawable(
                getDrawable(getSignalStrengthResId(
                        connection.isInRange() ? connection.getRssi() : -100)));
        if (blePdSelectionRepository.containsSelected(connection.getMacAddress())) {
            setPdRowSelected(holder, connection);

        } else {

            if (isTimedOutOrOutOfRange(connection)) {
                holder.deviceName.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
                holder.marking.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
                // %n inserts the platform line separator, so the status shows the out-of-range
                // text and the insert-key hint on two lines.
                holder.statusText.setText(String.format("%s%n%s",
                        ContextProvider.getString(R.string.find_devices_out_of_range),
                        ContextProvider.getString(R.string.find_devices_pd_should_insert_key)));
                holder.deviceIcon.setColorFilter(ContextCompat.getColor(context, R.color.assa_abloy_disabled));
                setMobilePdRowUnselectedTimeOut(holder);

            } else {
                holder.statusText.setText("");
                setMobilePdRowUnselected(holder);
            }
        }
    }

    /**
     * True whenever IsBleKeyConnectionSelectableAndNotSelectedPredicate rejects the connection;
     * the caller has already handled the selected case.
     */
    private boolean isTimedOutOrOutOfRange(BleCliqKeyConnection connection) {
        return !new IsBleKeyConnectionSelectableAndNotSelectedPredicate().test(connection);
    }

    private boolean isTimedOutOrOutOfRange(BleCliqPdConnection connection) {
        return !new IsBlePdConnectionSelectableAndNotSelectedPredicate().test(connection);
    }

    /**
     * Picks the long or short key label by screen size and then drops the row's click listener, so
     * a selected key cannot be requested again.
     */
    private static void setRowSelected(ItemViewHolder holder, BleCliqKeyConnection connection) {
        String keyName = ScreenUtil.isScreenLarge() ? getString(R.string.generic_key_long) : getString(R.string.generic_key_short);
        setDeviceName(holder, keyName);
        if (connection.isInRange()) {
            setRowSelectedInRange(holder);
        } else {
            setRowSelectedOutOfRange(holder);
        }
    }

    private static void setPdRowSelected(ItemViewHolder holder, BleCliqPdConnection connection) {
        String pdName = ScreenUtil.isScreenLarge() ?
                getString(R.string.generic_mpd_long) : getString(R.string.generic_mpd_short);
        setDeviceName(holder, pdName);
        if (connection.isInRange()) {
            setRowSelectedInRange(holder);
        } else {
            setRowSelectedOutOfRange(holder);
        }
    }

    private static void setRowSelectedInRange(ItemViewHolder holder) {
        holder.buttonContainerParent.setBackgroundColor(
                ContextCompat.getColor(
                        ContextProvider.getApplicationContext(), R.color.assa_abloy_contrast_05));
        // Without a listener, taps on a selected row never reach onClick.
        holder.buttonContainerParent.setOnClickListener(null);
    }

    private static void setRowSelectedOutOfRange(ItemViewHolder holder) {
        holder.buttonContainerParent.setBackgroundColor(
                ContextCompat.getColor(
                        ContextProvider.getApplicationContext(), R.color.assa_abloy_contrast_05));
        holder.buttonContainerParent.setOnClickListener(null);
    }

    private void setKeyRowUnselected(ItemViewHolder holder) {
        String keyName = ScreenUtil.isScreenLarge() ?
                getString(R.string.generic_key_long) : getString(R.string.generic_key_short);
        setDeviceName(holder, keyName);
        setRowUnSelectedCommon(holder);
    }

    private void setMobilePdRowUnselected(ItemViewHolder holder) {
        String pdName = ScreenUtil.isScreenLarge() ?
                getString(R.string.generic_mpd_long) : getString(R.string.generic_mpd_short);
        setDeviceName(holder, pdName);
        setRowUnSelectedCommon(holder);
    }

    /**
     * Re-attaches this adapter as listener because a reused holder may have lost it in a selected
     * or timed-out bind.
     */
    private void setRowUnSelectedCommon(ItemViewHolder holder) {
        holder.buttonContainerParent.setBackgroundColor(
                ContextCompat.getColor(
                        ContextProvider.getApplicationContext(), R.color.assa_abloy_contrast_05));
        // Make the row clickable.
        holder.buttonContainerParent.setOnClickListener(this);
    }

    private void setKeyRowUnselectedTimeOut(ItemViewHolder holder) {
        String keyName = ScreenUtil.isScreenLarge() ?
                getString(R.string.generic_key_long) : getString(R.string.generic_key_short);
        setDeviceName(holder, keyName);
        setRowUnSelectedTimeOutCommon(holder);
    }

    private void setMobilePdRowUnselectedTimeOut(ItemViewHolder holder) {
        String pdName = ScreenUtil.isScreenLarge() ?
                getString(R.string.generic_mpd_long) : getString(R.string.generic_mpd_short);
        setDeviceName(holder, pdName);
        setRowUnSelectedTimeOutCommon(holder);
    }

    /**
     * Timed-out rows only lose their click listener here; the caller has already applied the
     * disabled colors and status text.
     */
    private void setRowUnSelectedTimeOutCommon(ItemViewHolder holder) {
        holder.buttonContainerParent.setOnClickListener(null);
    }

    private static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(ContextProvider.getApplicationContext(), resId);
    }

    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

    /**
     * Callers pass resource strings; a null or empty name falls back to generic_unknown_device.
     */
    private static void setDeviceName(ItemViewHolder holder, String deviceName) {
        // Set the device name and handle if no name exists...
        if (deviceName != null && deviceName.length() > 0) {
            // We have a string to set as device name
            holder.deviceName.setText(deviceName);
        } else {
            // If no device name, set a default one...
            holder.deviceName.setText(R.string.generic_unknown_device);
        }
    }

    /**
     * Maps RSSI in dBm to one of five bar icons with strict greater-than thresholds. For example,
     * -67 gives ic_signal_3, -75 gives ic_signal_2, and -90 and the -100 out-of-range value give
     * ic_signal_0.
     */
    private static int getSignalStrengthResId(int rssi) {
        if (rssi > -67) {
            return R.drawable.ic_signal_4;
        }
        if (rssi > -70) {
            return R.drawable.ic_signal_3;
        }
        if (rssi > -80) {
            return R.drawable.ic_signal_2;
        }

        if (rssi > -90) {
            return R.drawable.ic_signal_1;
        }

        return R.drawable.ic_signal_0;
    }

    /**
     * Reorders the whole list in place with PersistedFirstComparator built from both selection
     * repositories; Collections.sort is stable, so items the comparator treats as equal keep their
     * relative order.
     */
    private void sort() {
        Collections.sort(keyContainerItems,
                new PersistedFirstComparator(blePdSelectionRepository, bleKeySelectionRepository));
    }

    /**
     * Plain field holder filled by initializeRowView; macAddress and isBleKey are rewritten on
     * each bind and read by onClick to choose between the key and PD select request.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        View buttonContainerParent;
        MacAddress macAddress;
        TextView statusText;
        TextView deviceName;
        ImageView deviceIcon;
        ImageView signalStrength;
        TextView marking;
        boolean isBleKey;

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner rather than static so it can read the adapter's key selection repository; refreshAll
     * uses it to keep only unselected repository keys.
     */
    private final class IsBleKeyNotSelected implements org.apache.commons.collections4.Predicate<BleKeyContainer> {
        @Override
        public boolean evaluate(BleKeyContainer bleKey) {
            return !bleKeySelectionRepository.containsSelected(bleKey.getMacAddress());
        }
    }

    /**
     * PD counterpart that filters the PD repository through the PD selection repository.
     */
    private final class IsBlePdNotSelected implements org.apache.commons.collections4.Predicate<BlePd> {
        @Override
        public boolean evaluate(BlePd blePd) {
            return !blePdSelectionRepository.containsSelected(blePd.getMacAddress());
        }
    }

}
