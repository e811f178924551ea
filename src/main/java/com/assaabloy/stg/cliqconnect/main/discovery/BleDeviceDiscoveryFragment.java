/*
 * Lists discovered BLE keys and PDs in a RecyclerView backed by
 * BleDeviceDiscoveryRecycleViewAdapter, and closes the host activity once a key or PD selection
 * succeeds. While resumed, it is subscribed to the event bus and asks for a scan. Key status
 * events are matched by MAC address to a connection from the key or PD connection manager, and
 * that connection is handed to the adapter to refresh its row. An adapter data observer keeps the
 * empty-state view visible only while the adapter has no items.
 */
package com.assaabloy.stg.cliqconnect.main.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionManager;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestBleKeySelectSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdSelectSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleDeviceDiscoveryFragment extends Fragment {
    public static final String TAG = "BleDeviceDiscoveryFragm";

    private final Logger logger = new Logger(this, TAG);

    private final BleCliqKeyConnectionManager keyConnectionManager;
    private final BleCliqPdConnectionManager pdConnectionManager;

    //region Views
    private View emptyView;
    private TextView progressInformation;
    //endregion

    private BleDeviceDiscoveryRecycleViewAdapter adapter;

    /**
     * Lets the connection managers be injected, which CallFromTestsOnly uses. The framework itself
     * re-creates fragments through the public no-argument constructor, which passes the
     * singletons.
     */
    private BleDeviceDiscoveryFragment(BleCliqKeyConnectionManager keyConnectionManager,
                                       BleCliqPdConnectionManager pdConnectionManager) {
        super();

        this.keyConnectionManager = keyConnectionManager;
        this.pdConnectionManager = pdConnectionManager;
    }

    public BleDeviceDiscoveryFragment() {
        this(BleCliqKeyConnectionManager.getInstance(), BleCliqPdConnectionManager.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the fragment takes no part in the options menu callbacks.
        setHasOptionsMenu(true);

        // The adapter is made once per fragment instance, so onCreateView reuses the same adapter
        // whenever the view is rebuilt.
        adapter = new BleDeviceDiscoveryRecycleViewAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_devices, container, false);

        progressInformation = view.findViewById(R.id.fragment_add_devices_progress_information);
        // Appends "..." to the localized scanning text.
        progressInformation.setText(String.format("%s...", getString(R.string.find_devices_scanning)));

        emptyView = view.findViewById(R.id.textView_fragment_add_devices_empty);

        // Stable ids let RecyclerView match rows across refreshes. The flag has to be set before
        // any observer is registered on the adapter.
        adapter.setHasStableIds(true);
        adapter.refreshAll();
        // Only changes, inserts and removes can alter the item count, so only these callbacks
        // update the empty view. Range-changed and moved events keep the count the same.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                refreshEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                refreshEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                refreshEmptyView();
            }
        });

        // refreshAll ran before the observer was attached, so its notification was not seen. This
        // call sets the initial visibility.
        refreshEmptyView();

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscription runs from onResume to onPause, so events only reach the fragment while
        // it is in the foreground.
        EventBusProvider.registerIfNotRegistered(this);

        // Each resume asks for a scan. The event name says it starts only when the scanner is not
        // busy.
        EventBusProvider.post(new RequestStartScanningIfNotBusy());
    }

    @Override
    public void onPause() {
        EventBusProvider.unregister(this);

        super.onPause();
    }

    /**
     * MAIN delivery runs the handler on the UI thread, so the adapter and views can be changed
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(CliqKeyStatusUpdated event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));

        AbstractKeyContainer key = event.getKey();

        // Dispatches on the container type. A BleKeyContainer is looked up in the key manager and
        // a BlePd in the PD manager. Any other key type makes the whole list reload.
        if (key instanceof BleKeyContainer) {
            BleKeyContainer bleKeyContainer = (BleKeyContainer) key;

            BleCliqKeyConnection keyConnection = keyConnectionManager
                    .get(bleKeyContainer.getMacAddress());

            // A null result means the manager holds no connection for that MAC. It is logged as an
            // assertion, and the row is left as it was.
            if (keyConnection == null) {
                logger.assertion("Key connection was NULL!");
            } else {
                adapter.refresh(keyConnection);
            }
        } else if (key instanceof BlePd) {
            BlePd blePd = (BlePd) key;

            BleCliqPdConnection pdConnection = pdConnectionManager
                    .get(blePd.getMacAddress());

            if (pdConnection == null) {
                logger.assertion("PD connection was NULL!");
            } else {
                adapter.refresh(pdConnection);
            }
        }else {
            adapter.refreshAll();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(RequestBleKeySelectSucceeded event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));

        adapter.notifyDataSetChanged();

        // A successful selection ends discovery by closing the whole host activity.
        requireActivity().finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(RequestBlePdSelectSucceeded event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));

        adapter.notifyDataSetChanged();

        requireActivity().finish();
    }

    private void refreshEmptyView() {
        // For example, 0 items shows the empty view, while 3 items hide it.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives tests access to the private constructor and to the adapter field.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static BleDeviceDiscoveryFragment newInstance(
                BleCliqKeyConnectionManager keyConnectionManager,
                BleCliqPdConnectionManager pdConnectionManager) {

            return new BleDeviceDiscoveryFragment(keyConnectionManager, pdConnectionManager);
        }

        static void setAdapter(BleDeviceDiscoveryFragment bleDeviceDiscoveryFragment, BleDeviceDiscoveryRecycleViewAdapter adapter) {
            // onCreate assigns a new adapter, so a replacement set before onCreate is overwritten.
            // The list uses whichever adapter is set when onCreateView runs.
            bleDeviceDiscoveryFragment.adapter = adapter;
        }
    }
}
