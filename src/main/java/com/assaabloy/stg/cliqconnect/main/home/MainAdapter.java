/*
 * Feeds a RecyclerView one flat list built from three device lists: Bluetooth keys, Bluetooth
 * programming devices (PDs) and USB PDs. Each group is led by a header row, and that header exists
 * only when its group is non-empty. getItemCount, getItemViewType and getItem all derive positions
 * from the same layout (key header, keys, PD header, BLE PDs, USB PDs), so they must be changed
 * together. Binding an item row stores the entity in the ItemViewHolder, runs a per-state chain of
 * helpers that sets the row's header colour, update button, info lines and overflow menu, and
 * restarts the holder's refresh timer for that entity. setData swaps the lists in place, and taps
 * on a row go back to the three selection listeners given at construction.
 */
package com.assaabloy.stg.cliqconnect.main.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.ScreenUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.main.BleKeySelectionListener;
import com.assaabloy.stg.cliqconnect.main.BlePdSelectionListener;
import com.assaabloy.stg.cliqconnect.main.KeyRefreshTimer;
import com.assaabloy.stg.cliqconnect.main.KeyUiUtil;
import com.assaabloy.stg.cliqconnect.main.UpdateButton;
import com.assaabloy.stg.cliqconnect.main.UsbPdSelectionListener;
import com.assaabloy.stg.cliqconnect.main.util.UpdateButtonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * With 2 keys, 1 BLE PD and 1 USB PD the rows are: 0 key header, 1–2 keys, 3 PD header, 4 BLE PD,
 * 5 USB PD. With no keys the PD header moves to position 0 and the PDs follow it directly.
 */
class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MainAdapter";
    private final Logger logger = new Logger(this, TAG);

    /**
     * The adapter owns these lists: the constructor and setData copy the caller's elements in, so
     * later changes to the caller's lists do not reach the adapter until setData is called again.
     */
    private final List<BleKeyContainer> bleKeys;
    private final List<BlePd> blePds;
    private final List<UsbPd> usbPds;

    /**
     * These codes are returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. A new code must be handled in all three, or creation throws and binding
     * only logs.
     */
    static final int VIEW_TYPE_HEADER_KEYS = 0;
    static final int VIEW_TYPE_HEADER_PDS = 1;
    static final int VIEW_TYPE_ITEM = 2;

    /**
     * Passed to every ItemViewHolder at creation. The holder calls the one matching its bound
     * entity's type when the row is tapped.
     */
    private BleKeySelectionListener bleKeySelectionListener;
    private BlePdSelectionListener blePdSelectionListener;
    private UsbPdSelectionListener usbPdSelectionListener;

    /**
     * The inflater is used for item rows and the context for header rows. Both come from the
     * application-wide ContextProvider, not from the RecyclerView's parent.
     */
    private final LayoutInflater inflater;
    private final KeyUiUtil keyUiUtil;
    private final Context context;

    MainAdapter(BleKeySelectionListener bleKeySelectionListener,
                BlePdSelectionListener blePdSelectionListener,
                UsbPdSelectionListener usbPdSelectionListener,
                List<BleKeyContainer> bleKeys,
                List<BlePd> blePds,
                List<UsbPd> usbPds) {

        this.bleKeys = new ArrayList<>(bleKeys);
        this.blePds = new ArrayList<>(blePds);
        this.usbPds = new ArrayList<>(usbPds);

        this.bleKeySelectionListener = bleKeySelectionListener;
        this.blePdSelectionListener = blePdSelectionListener;
        this.usbPdSelectionListener = usbPdSelectionListener;

        inflater = (LayoutInflater) ContextProvider.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyUiUtil = KeyUiUtil.getInstance();
        context = ContextProvider.getApplicationContext();
    }

    MainAdapter(BleKeySelectionListener bleKeySelectionListener,
                BlePdSelectionListener blePdSelectionListener,
                UsbPdSelectionListener usbPdSelectionListener) {

        // Starts with empty lists, so getItemCount is 0 and no headers show until setData fills
        // them.
        this(bleKeySelectionListener, blePdSelectionListener, usbPdSelectionListener,
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER_KEYS) {
            // The title set here is written again by onBindViewHolder, which recounts on every
            // bind, so headers stay correct after setData.
            return createHeaderViewHolder(parent, getQuantityString(R.plurals.my_devices_key_title, bleKeys.size()));
        } else if (viewType == VIEW_TYPE_HEADER_PDS) {
            return createHeaderViewHolder(parent, getQuantityString(R.plurals.my_devices_key_title, blePds.size() + usbPds.size()));
        } else if (viewType == VIEW_TYPE_ITEM) {
            return createViewHolder(parent);
        } else {
            // An unknown view type cannot be turned into a holder, so this throws instead of
            // returning null.
            throw new IllegalStateException(String.format("Unexpected view type: [%s]. Ignoring...", viewType));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is recomputed from the position, and the casts below rely on RecyclerView
        // handing over a holder created for that same type.
        final int viewType = getItemViewType(position);
        if(viewType == VIEW_TYPE_HEADER_KEYS) {
            ((HeaderViewHolder)holder).bind(getQuantityString(R.plurals.my_devices_key_title, bleKeys.size()));
        } else if(viewType == VIEW_TYPE_HEADER_PDS) {
            ((HeaderViewHolder)holder).bind(getQuantityString(R.plurals.my_devices_programming_device_title, blePds.size() + usbPds.size()));
        } else if(viewType == VIEW_TYPE_ITEM) {
            ((ItemViewHolder)holder).bind(getItem(position));
            // Runs after bind, so the name and marking that bind wrote are replaced by the generic
            // device name and the marking for this device type.
            updateRowView((ItemViewHolder)holder, getItem(position));
        } else {
            // Unlike onCreateViewHolder, an unknown type here is only logged and the row is left
            // unbound.
            logger.assertion(String.format("Unexpected view type: [%s]. Ignoring...", viewType));
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Any position that is neither a header nor flagged as out of range is an item row;
        // getItem then decides which list it comes from.
        int viewType = VIEW_TYPE_ITEM;

        final int numberOfBleKeys = bleKeys.size();
        final int numberOfPds = blePds.size() + usbPds.size();
        final boolean hasPds = numberOfPds > 0;
        if (isItemViewTypeKeyHeader(position, numberOfBleKeys > 0)) {
            viewType = VIEW_TYPE_HEADER_KEYS;
        } else if (isItemViewTypePdHeader(position, numberOfBleKeys, hasPds)) {
            viewType = VIEW_TYPE_HEADER_PDS;
        } else if(isItemViewTypeOutOfRange(position, numberOfBleKeys, numberOfPds)) {
            throw new IndexOutOfBoundsException("Could not return known view type for position " + position);
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        // Each non-empty group adds one header row: 2 keys, 1 BLE PD and 1 USB PD give 4 + 1 + 1 =
        // 6 rows, while three empty lists give 0.
        return bleKeys.size() + blePds.size() + usbPds.size()
                + (bleKeys.isEmpty() ? 0 : 1) // key header
                + ((blePds.size() + usbPds.size()) > 0 ? 1 : 0); // PD header
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the ID, so an ID names a slot, not a device. After setData the
        // same ID can point to a different entity.
        return i;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only item rows own a timer. Stopping it keeps a recycled row from refreshing the entity
        // it showed before; updateRowView starts it again on the next bind.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).keyRefreshTimer.stop();
        }
    }

    /**
     * Maps an adapter position to its entity by undoing the header offsets. Callers must pass item
     * positions only: a header position resolves to an invalid list index (position 0 with keys
     * present asks for bleKeys.get(-1)).
     */
    AbstractKeyContainer getItem(int position) {
        AbstractKeyContainer key = null;

        // With no keys, the PD header sits at 0, BLE PDs at 1..B and USB PDs after them. With 2
        // BLE PDs, position 3 gives usbPds.get(3 - 2 - 1) = usbPds.get(0).
        if(bleKeys.isEmpty()) {
            // position-1 to take headers into account (this method is not used for headers but
            // the idea is to keep the logic the same for all position related methods).
            if(position >= (blePds.size() + 1)) {
                key = usbPds.get(position - blePds.size() - 1);
            } else {
                key = blePds.get(position - 1);
            }
        } else if(blePds.isEmpty() && usbPds.isEmpty()) {
            // Keys only: positions 1..K map to indexes 0..K-1.
            key = bleKeys.get(position - 1);
        } else if (position > (bleKeys.size() + 1)) {
            final int keyHeaderAndList = bleKeys.size() + 1;
            final int pdHeaderAndList = blePds.size() + 1;
            // With 2 keys and 1 BLE PD, keyHeaderAndList is 3 and pdHeaderAndList is 2. Position 4
            // gives blePds.get(4 - 3 - 1) = blePds.get(0), and position 5 gives usbPds.get(5 - 3 -
            // 2) = usbPds.get(0).
            if (position >= keyHeaderAndList + pdHeaderAndList){
                key = usbPds.get(position - keyHeaderAndList - pdHeaderAndList);
            } else {
                key = blePds.get(position - keyHeaderAndList - 1);
            }
        } else {
            // position-1 to take keys header into account
            key = bleKeys.get(position - 1);
        }
        return key;
    }

    private ItemViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still gives the row its layout params.
        View itemView = inflater.inflate(R.layout.listrow_detailed_key_container, parent,
                false);

        // Listeners are fixed once per holder. This works across rebinding because the holder
        // reads its current key at click time.
        ItemViewHolder holder = new ItemViewHolder(itemView, bleKeySelectionListener, blePdSelectionListener, usbPdSelectionListener);
        itemView.setTag(holder);

        return holder;
    }

    private HeaderViewHolder createHeaderViewHolder(ViewGroup parent, String headerText) {
        HeaderViewHolder holder = new HeaderViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.fragment_main_header, parent, false));
        holder.textView.setText(headerText);
        return holder;
    }

    private void updateRowView(ItemViewHolder holder, AbstractKeyContainer key) {
        // The timer is stopped before the key is replaced, so it never runs against the previous
        // entity. It restarts at the end of this method with the new one.
        holder.keyRefreshTimer.stop();
        // holder.key must be set before the state helpers run, because setRowIdentified,
        // showInfoIfAvailable and showOverflowMenuIfAvailable read it.
        holder.key = key;

        if (key instanceof BleKeyContainer) {
            updateBleKeyRowView(holder, (BleKeyContainer)key);
        } else if (key instanceof BlePd) {
            updateBlePdRowView(holder, (BlePd) key);
        } else if (key instanceof UsbPd) {
            updateUsbPdRowView(holder, (UsbPd) key);
        } else {
            // From onBindViewHolder this is not reached, because bind has already thrown
            // IllegalArgumentException for any other entity type.
            throw new UnsupportedOperationException(String.format("Unhandled entity: %s", key));
        }
        // Started only after the row is fully drawn, with the entity the holder now holds.
        holder.keyRefreshTimer.start(holder.key);
    }

    private void updateBlePdRowView(ItemViewHolder holder, BlePd bpd) {
        // The name is always the generic label, long or short by screen size. setDeviceName falls
        // back only if that resource is empty.
        setDeviceName(holder.name, getString(ScreenUtil.isScreenLarge() ? R.string.generic_mpd_long : R.string.generic_mpd_short));
        // BLE PD rows show the MAC address as marking, which replaces the marking bind wrote.
        holder.marking.setText(bpd.getMacAddress().toString());
        setBlePdRowState(holder, bpd.getStatus());
    }

    private void updateUsbPdRowView(ItemViewHolder holder, UsbPd upd) {
        setDeviceName(holder.name, getString(ScreenUtil.isScreenLarge() ? R.string.generic_mpd_long : R.string.generic_mpd_short));
        holder.marking.setText(upd.getSerialNumber());
        setUsbPdRowState(holder, upd.getStatus());
    }

    private void updateBleKeyRowView(ItemViewHolder holder, BleKeyContainer keyContainer) {
        setDeviceName(holder.name, getString(ScreenUtil.isScreenLarge() ? R.string.generic_key_long : R.string.generic_key_short));
        // While the key is in OAD mode, the marking shows the OAD label instead of the key's own
        // marking.
        holder.marking.setText(keyContainer.isOadMode() ? getString(R.string.generic_oad) : keyContainer.getMarking());
        // The disconnected, error, pairing and OAD-upgrading helpers set no icon, so they keep
        // this one. This matters because a recycled holder may still show a PD icon.
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_key_only));
        setKeyRowState(holder, keyContainer.getStatus());
    }

    /**
     * Same mapping as setBlePdRowState except IDENTIFYING, which also changes the button text.
     * States with no case here, such as PAIRING or the OAD states, are only logged, and the row
     * keeps whatever its previous binding drew.
     */
    private void setUsbPdRowState(ItemViewHolder holder, AbstractKeyContainer.State state) {
        switch (state) {
            case DISCONNECTED:
                setPdRowOffline(holder);
                break;
            case AVAILABLE:
                setPdRowAvailable(holder);
                break;
            case CONNECTING:
                setPdRowConnecting(holder);
                break;
            case IDENTIFYING:
                setPdRowIdentifying(holder);
                // Placed after setPdRowIdentifying so this insert-key prompt is the last text
                // written to the button.
                holder.updateButton.setText(String.format("%s...", getString(R.string.generic_insert_key)));
                break;
            case IDENTIFIED:
                setPdRowIdentified(holder);
                break;
            case ERROR:
                setPdRowError(holder);
                break;
            default:
                logger.error(String.format(Locale.ROOT, "PD is in an unexpected state (%s).", state));
                break;
        }
    }


    private void setBlePdRowState(ItemViewHolder holder, AbstractKeyContainer.State state) {
        switch (state) {
            case DISCONNECTED:
                setPdRowOffline(holder);
                break;
            case AVAILABLE:
                setPdRowAvailable(holder);
                break;
            case CONNECTING:
                setPdRowConnecting(holder);
                break;
            case IDENTIFYING:
                setPdRowIdentifying(holder);
                break;
            case IDENTIFIED:
                setPdRowIdentified(holder);
                break;
            case ERROR:
                setPdRowError(holder);
                break;
            default:
                logger.error(String.format(Locale.ROOT, "PD is in an unexpected state (%s).", state));
                break;
        }
    }

    /**
     * OAD_AVAILABLE and OAD_CONNECTING look the same as AVAILABLE and CONNECTING, while PAIRING
     * and OAD_UPGRADING get their own helpers.
     */
    private void setKeyRowState(ItemViewHolder holder, AbstractKeyContainer.State state) {
        switch (state) {
            case DISCONNECTED:
                // Offline gives a grey header, the offline button with the disconnected text,
                // hidden info lines and a dimmed, disabled overflow icon.
                setRowOffline(holder, R.string.generic_disconnected);
                break;
            case AVAILABLE:
            case OAD_AVAILABLE:
                setKeyRowAvailable(holder);
                break;
            case CONNECTING:
            case OAD_CONNECTING:
                setKeyRowConnecting(holder);
                break;
            case IDENTIFYING:
                setKeyRowIdentifying(holder);
                break;
            case IDENTIFIED:
                setKeyRowIdentified(holder);
                break;
            case ERROR:
                setRowError(holder);
                break;
            case PAIRING:
                setKeyRowPairing(holder);
                break;
            case OAD_UPGRADING:
                // Firmware upgrade in progress.
                setKeyRowOadUpgrading(holder);
                break;
            default:
                logger.error(String.format(Locale.ROOT, "Key is in an unexpected state (%s).", state));
                break;
        }
    }

    private void setKeyRowAvailable(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_key_only));
        setRowAvailable(holder);
    }

    private void setKeyRowConnecting(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_key_only));
        setRowConnecting(holder);
    }

    private void setKeyRowIdentifying(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_key_only));
        setRowIdentifying(holder);
    }

    private void setKeyRowIdentified(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_key_only));
        setRowIdentified(holder);
    }

    /**
     * Pairing keeps the blue header but hides the info lines and disables the overflow menu.
     */
    private static void setKeyRowPairing(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        UpdateButtonUtil.setPairing(holder.updateButton);
        hideInfo(holder);
        disableOverflowMenu(holder);
    }

    /**
     * Every PD helper calls the shared row helper first and hides the overflow icon last. The
     * order matters because each shared helper ends by making the icon VISIBLE (enabled or
     * dimmed), so reversing it would show a menu on PD rows.
     */
    private static void setPdRowOffline(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_pd_empty));
        setRowOffline(holder, R.string.generic_disconnected);
        hideOverflowMenu(holder);
    }

    private void setPdRowError(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_pd));
        setRowError(holder);
        hideOverflowMenu(holder);
    }

    private void setPdRowIdentified(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_pd));
        setRowIdentified(holder);
        hideOverflowMenu(holder);
    }

    private static void setPdRowIdentifying(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_pd));
        setRowIdentifying(holder);
        hideOverflowMenu(holder);
    }

    private static void setPdRowConnecting(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_pd));
        setRowConnecting(holder);
        hideOverflowMenu(holder);
    }

    private void setPdRowAvailable(ItemViewHolder holder) {
        holder.icon.setImageDrawable(getDrawable(R.drawable.ic_pd));
        setRowAvailable(holder);
        hideOverflowMenu(holder);
    }

    /**
     * stringId chooses the offline button text; both callers in this adapter pass
     * generic_disconnected.
     */
    private static void setRowOffline(ItemViewHolder holder, int stringId) {
        setHeaderThemeDisconnected(holder);
        UpdateButtonUtil.setOffline(holder.updateButton, stringId);
        hideInfo(holder);
        disableOverflowMenu(holder);
    }

    /**
     * The overflow icon is enabled only when the quick-actions setup reports visible actions;
     * otherwise it is dimmed.
     */
    private void setRowAvailable(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        UpdateButtonUtil.setAvailable(holder.updateButton);
        hideInfo(holder);
        showOverflowMenuIfAvailable(holder);
    }

    private static void setRowConnecting(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        UpdateButtonUtil.setConnecting(holder.updateButton);
        hideInfo(holder);
        disableOverflowMenu(holder);
    }

    private static void setRowIdentifying(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        UpdateButtonUtil.setIdentifying(holder.updateButton);
        hideInfo(holder);
        disableOverflowMenu(holder);
    }

    /**
     * keyUiUtil sets the button from holder.key, so the main action depends on the entity. The
     * info lines and overflow menu are then derived from the same entity.
     */
    private void setRowIdentified(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        // keyUiUtil handle the button text
        keyUiUtil.setupMainAction(holder.updateButton, holder.key);
        showInfoIfAvailable(holder);
        showOverflowMenuIfAvailable(holder);
    }

    private static void setKeyRowOadUpgrading(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        UpdateButtonUtil.setUpgrading(holder.updateButton);
        hideInfo(holder);
        disableOverflowMenu(holder);
    }

    /**
     * Error keeps the status info visible, unlike the other non-identified states, but still
     * disables the overflow menu.
     */
    private void setRowError(ItemViewHolder holder) {
        setHeaderThemeBlue(holder);
        UpdateButtonUtil.setError(holder.updateButton);
        showInfoIfAvailable(holder);
        disableOverflowMenu(holder);
    }

    private static void setHeaderThemeDisconnected(ItemViewHolder holder){
        // The disconnected header uses a flat colour and every other state uses the blue drawable.
        // Each state sets one of the two, so a recycled row never keeps the other theme.
        holder.topSection.setBackgroundColor(getColor(R.color.assa_abloy_disabled));
    }

    private static void setHeaderThemeBlue(ItemViewHolder holder){
        holder.topSection.setBackground(getDrawable(R.drawable.btn_blue));
    }

    /**
     * The status text is prepared by keyUiUtil, then the firmware line is shown or hidden for the
     * same key.
     */
    private void showInfoIfAvailable(ItemViewHolder holder) {
        keyUiUtil.setupKeyStatusText(holder.statusInfo, holder.key);
        showBleFwInfoIfAvailable(holder);
    }

    private void showBleFwInfoIfAvailable(ItemViewHolder holder) {
        // GONE rather than INVISIBLE, so the row takes no space for the firmware line when no
        // upgrade is available.
        holder.bleFwInfo.setVisibility(KeyUiUtil.isBleFwUpgradeAvailable(holder.key) ? View.VISIBLE : View.GONE);
    }

    /**
     * Both lines are hidden so that states without info do not show text left from an earlier
     * binding of this recycled holder.
     */
    private static void hideInfo(ItemViewHolder holder) {
        holder.statusInfo.setVisibility(View.GONE);
        holder.bleFwInfo.setVisibility(View.GONE);
    }

    private void showOverflowMenuIfAvailable(ItemViewHolder holder) {
        // The menu items are prepared for holder.key, and the boolean result decides whether the
        // icon is enabled or dimmed.
        final boolean quickActionsVisible = keyUiUtil.setupQuickActionsMenu(holder.menuActionsItemHolder, holder.key);
        if(quickActionsVisible) {
            enableOverflowMenu(holder);
        } else {
            disableOverflowMenu(holder);
        }
    }

    /**
     * Both enable and disable set VISIBLE, which restores an icon that hideOverflowMenu set GONE
     * when this holder last showed a PD.
     */
    private static void enableOverflowMenu(ItemViewHolder holder) {
        holder.overflowIcon.setVisibility(View.VISIBLE);
        holder.overflowIcon.setAlpha(1.0f);
        holder.overflowIcon.setEnabled(true);
        holder.overflowIcon.setClickable(true);
    }

    private static void disableOverflowMenu(ItemViewHolder holder) {
        holder.overflowIcon.setVisibility(View.VISIBLE);
        // When disabled, the icon stays visible at half opacity and ignores taps.
        holder.overflowIcon.setAlpha(0.5f);
        holder.overflowIcon.setEnabled(false);
        holder.overflowIcon.setClickable(false);
    }

    private static void hideOverflowMenu(ItemViewHolder holder) {
        holder.overflowIcon.setVisibility(View.GONE);
    }

    private void setDeviceName(TextView textView, String defaultName) {
        // Falls back to the unknown-device string when the supplied name is null or empty.
        if (defaultName != null && defaultName.length() > 0) {
            textView.setText(defaultName);
        } else {
            textView.setText(R.string.generic_unknown_device);
        }
    }

    /**
     * Clears and refills the adapter's own lists while keeping the same list objects. It does not
     * notify the RecyclerView, so the caller must call a notify method afterwards for rows,
     * headers and counts to redraw.
     */
    void setData(List<BleKeyContainer> bleKeyContainers, List<BlePd> blePdList, List<UsbPd> usbPdList) {
        bleKeys.clear();
        bleKeys.addAll(bleKeyContainers);
        blePds.clear();
        blePds.addAll(blePdList);
        usbPds.clear();
        usbPds.addAll(usbPdList);
    }

    /**
     * The resource helpers resolve against the application context from ContextProvider, which is
     * what lets the static state helpers use them without an adapter instance.
     */
    private static int getColor(int resId) {
        return ContextCompat.getColor(ContextProvider.getApplicationContext(), resId);
    }

    private static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(ContextProvider.getApplicationContext(), resId);
    }

    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

    private static String getQuantityString(int resId, int quantity) {
        return ContextProvider.getQuantityString(resId, quantity);
    }

    /**
     * An item view type may be a key, a PD or any type of header.
     * @param position position of item
     * @param hasKeys true if there are keys in the list
     * @return true if the view type is a key header, false otherwise
     */
    private boolean isItemViewTypeKeyHeader(int position, boolean hasKeys) {
        // The key header exists only at position 0, and only when there is at least one key.
        return hasKeys && position == 0;
    }

    /**
     * An item view type may be within the range of the complete list of items in this adapter which
     * is {@code keys (if any) + programming devices (if any) + headers (maximum 2)}.
     * @param position position of item
     * @param numberOfKeys number of keys
     * @param numberOfPds number of programming devices
     * @return if position is outside the range covered by the adapter
     */
    private boolean isItemViewTypeOutOfRange(int position, int numberOfKeys, int numberOfPds) {

        // A header is counted only for a non-empty group, matching getItemCount.
        final int maximumNumberOfHeaders = ((numberOfKeys > 0 ? 1 : 0) + (numberOfPds > 0 ? 1 : 0));
        final int numberOfItemsInList = numberOfKeys + numberOfPds + maximumNumberOfHeaders;
        // With 2 keys and no PDs the count is 3. Negative positions and positions above 3 return
        // true.
        return position < 0 || position > numberOfItemsInList;
    }

    /**
     * An item view type may be a key, a PD or any type of header.
     * @param position position of item
     * @param numberOfKeys number of keys
     * @param hasPds true if there are programming devices in the list
     * @return true if the view type is a PDs header, false otherwise
     */
    private boolean isItemViewTypePdHeader(int position, int numberOfKeys, boolean hasPds) {

        // With no keys, the PD header takes position 0.
        final boolean headerOnFirstPosition = hasPds && numberOfKeys == 0 && position == 0;

        // with keys present, the PD header follows the key header and the keys
        final boolean headerOnAfterKeysPosition = hasPds && numberOfKeys > 0 && position == numberOfKeys + 1;

        // With 2 keys and some PDs, the PD header is at position 3, after the key header at 0 and
        // the keys at 1 and 2.
        return headerOnFirstPosition || headerOnAfterKeysPosition;
    }

    /**
     * One row layout serves all three entity types. The view references are looked up once, and
     * the holder also keeps the current entity, the overflow popup and a refresh timer; key stays
     * null until the first bind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "ItemViewHolder";
        /**
         * Written by bind and again by updateRowView, then read by the details listener at click
         * time and by the adapter's state helpers.
         */
        AbstractKeyContainer key;

        ViewGroup topSection;
        ImageView icon;
        ImageView goToDetailsButton;
        TextView name;
        TextView marking;
        UpdateButton updateButton;
        TextView statusInfo;
        TextView bleFwInfo;
        ImageView overflowIcon;
        PopupMenu overflowMenu;
        KeyUiUtil.MenuActionsItemHolder menuActionsItemHolder;
        KeyRefreshTimer keyRefreshTimer;

        ItemViewHolder(View view,
                       BleKeySelectionListener bleKeySelectionListener,
                       BlePdSelectionListener blePdSelectionListener,
                       UsbPdSelectionListener usbPdSelectionListener) {
            super(view);

            topSection = view.findViewById(R.id.listrow_detailed_key_container_top);
            icon = view.findViewById(R.id.listrow_detailed_key_container_icon);
            goToDetailsButton = view.findViewById(R.id.button_listrow_detailed_key_container);
            name = view.findViewById(R.id.listrow_detailed_key_container_name);
            marking = view.findViewById(R.id.listrow_detailed_key_container_marking);
            View updateButtonLayout = view.findViewById(R.id.constraintLayout_button_update);
            ImageView updateButtonIcon = view.findViewById(R.id.imageView_button_update_icon);
            TextView updateButtonText = view.findViewById(R.id.textView_button_update);
            // Wraps the three button views so the state helpers can drive them through
            // UpdateButtonUtil and keyUiUtil.
            updateButton = new UpdateButton(updateButtonLayout, updateButtonIcon, updateButtonText);
            statusInfo = view.findViewById(R.id.listrow_detailed_key_container_status_info);
            bleFwInfo = view.findViewById(R.id.listrow_detailed_key_container_ble_fw_info);
            overflowIcon = view.findViewById(R.id.listrow_detailed_key_container_overflow_menu);
            // The lambda reads the overflowMenu field when clicked. That field is assigned a few
            // lines below in this constructor, before any click can arrive.
            overflowIcon.setOnClickListener((View v) -> {
                Logger.info(TAG, "onClickEnableBluetooth()");
                overflowMenu.show();
            });
            // One popup per holder, anchored to the overflow icon. Its items are adjusted on each
            // binding through menuActionsItemHolder.
            overflowMenu = new PopupMenu(ContextProvider.getApplicationContext(), overflowIcon);
            overflowMenu.inflate(R.menu.menu_actions);
            overflowMenu.setOnMenuItemClickListener(new OverflowMenuListener(this));
            menuActionsItemHolder = new KeyUiUtil.MenuActionsItemHolder(overflowMenu.getMenu());
            // One timer per holder. The adapter starts it in updateRowView and stops it there and
            // in onViewRecycled.
            keyRefreshTimer = new KeyRefreshTimer();

            // Reads this.key at tap time, so after recycling a tap goes to the entity now bound.
            // BLE PDs go to showKeyDetails and the other two types to onSelection.
            View.OnClickListener goToDetailsListener = (View v) -> {
                final AbstractKeyContainer key = this.key;

                if (key instanceof BleKeyContainer) {
                    bleKeySelectionListener.onSelection((BleKeyContainer) key);
                } else if (key instanceof BlePd) {
                    blePdSelectionListener.showKeyDetails((BlePd) key);
                } else if (key instanceof UsbPd) {
                    usbPdSelectionListener.onSelection((UsbPd)key);
                } else {
                    // Also reached when the row is tapped before any bind, since key is then null
                    // and no instanceof check matches.
                    Logger.assertion(TAG, "Ignoring unknown key type: " + key);
                }
            };

            goToDetailsButton.setOnClickListener(goToDetailsListener);
            // The details button and the whole top section both open details.
            topSection.setOnClickListener(goToDetailsListener);
        }

        /**
         * Stores the entity and writes its name and marking, and throws for any other container
         * type. For item rows, onBindViewHolder then calls updateRowView, which rewrites both
         * texts.
         */
        void bind(AbstractKeyContainer key) {
            this.key = key;
            name.setText(key.getName());

            if (key instanceof BleKeyContainer) {
                final BleKeyContainer keyContainer = (BleKeyContainer) key;

                marking.setText(keyContainer.getMarking());
            } else if (key instanceof BlePd) {
                final BlePd blePd = (BlePd) key;
                marking.setText(blePd.getMarking());
            } else if (key instanceof UsbPd) {
                final UsbPd usbPd = (UsbPd) key;
                marking.setText(usbPd.getSerialNumber());
            } else {
                throw new IllegalArgumentException("Unsupported key container: " + key);
            }
        }
    }

    /**
     * A header row holds only a text view. Its title is set when the holder is created and set
     * again on each bind with the count-based text.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        HeaderViewHolder(View headerView) {
            super(headerView);
            textView = headerView.findViewById(R.id.textView_fragment_main_header);
        }

        private void bind(String header) {
            textView.setText(header);
        }
    }
}
