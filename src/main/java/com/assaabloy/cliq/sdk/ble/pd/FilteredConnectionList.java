/*
 * Gives a live view of the universe's in-range connections that pass a predicate, keyed by
 * address. It acts as a universe observer and reports additions and removals to registered
 * listeners. Both factories construct the list, register it with the universe and then refill it,
 * so no change can fall between the first fill and registration. Sublists combine this list's
 * filter with a new test and observe the universe directly, not this list.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.SimpleListenerHandler;
import com.assaabloy.stg.android.util.function.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class FilteredConnectionList implements BleCliqPdConnectionList, BleCliqPdConnectionUniverse.ConnectionObserver {
    private final Map<MacAddress, BleCliqPdConnectionImpl> connections = new HashMap<>();
    private final Predicate<BleCliqPdConnection> filter;
    private final BleCliqPdConnectionUniverse universe;
    private final SimpleListenerHandler<BleCliqPdConnectionList.Listener> listeners =
            new SimpleListenerHandler<>();
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();

    private FilteredConnectionList(BleCliqPdConnectionUniverse universe) {
        // The default filter accepts every connection.
        this(universe, connection -> acceptAll(connection));
    }

    private void addIfMatching(Predicate<BleCliqPdConnection> filter, BleCliqPdConnectionImpl connection) {
        if (filter.test(connection)) {
            connections.put(connection.getMacAddress(), connection);
        }
    }

    private static void notifyRemoved(BleCliqPdConnectionImpl connection, BleCliqPdConnectionList.Listener l) {
        l.onRemoved(connection);
    }

    @Override
    public Collection<BleCliqPdConnection> getAll() {
        return synchronizer.performRead(this::copyValues);
    }

    @Override
    public boolean isEmpty() {
        return synchronizer.performRead(connections::isEmpty);
    }

    @Override
    public void registerBackgroundListener(BleCliqPdConnectionList.Listener listener) {
        listeners.registerBackgroundListener(listener);
    }

    @Override
    public void registerUiListener(BleCliqPdConnectionList.Listener listener) {
        listeners.registerUiListener(listener);
    }

    @Override
    public int size() {
        return synchronizer.performRead(connections::size);
    }

    @Override
    public void unregisterBackgroundListener(BleCliqPdConnectionList.Listener listener) {
        listeners.unregisterBackgroundListener(listener);
    }

    @Override
    public void unregisterUiListener(BleCliqPdConnectionList.Listener listener) {
        listeners.unregisterUiListener(listener);
    }

    private FilteredConnectionList(BleCliqPdConnectionUniverse universe, Predicate<BleCliqPdConnection> filter) {
        this.universe = universe;
        this.filter = filter;
        // This first fill runs before registration; refill repeats it afterwards.
        universe.readConnections(connection -> addIfMatching(filter, connection));
    }

    static FilteredConnectionList create(BleCliqPdConnectionUniverse universe) {
        FilteredConnectionList list = new FilteredConnectionList(universe);
        // Registering before refill means a change that lands during the gap reaches
        // onConnectionUpdated instead of being lost.
        universe.registerObserver(list);
        list.refill();
        return list;
    }

    static FilteredConnectionList createFiltered(BleCliqPdConnectionUniverse universe, Predicate<BleCliqPdConnection> filter) {
        FilteredConnectionList list = new FilteredConnectionList(universe, filter);
        universe.registerObserver(list);
        list.refill();
        return list;
    }

    @Override
    public void onConnectionUpdated(BleCliqPdConnectionImpl connection) {
        MacAddress address = connection.getMacAddress();
        boolean reachable = connection.isInRange();
        // A connection out of range never matches, so going out of range removes it from every
        // list.
        boolean matches = reachable && filter.test(connection);
        boolean isAdded;
        boolean isRemoved;
        synchronizer.beginWrite();
        try {
            boolean wasAdded = connections.containsKey(address);
            // If it was absent and matches, it is added; if it was present and no longer matches,
            // it is removed. In every other case the map and listeners are left untouched.
            isAdded = !wasAdded &&  matches;
            isRemoved = wasAdded && !matches;
            if (isAdded) {
                connections.put(address, connection);
            } else if (isRemoved) {
                connections.remove(address);
            }
        } finally {
            synchronizer.endWrite();
        }
        // Listeners are notified outside the write lock
        if (isAdded) {
            // Listeners hear only these membership transitions, never plain updates to a member.
            listeners.notifyListeners(l -> notifyAdded(connection, l));
        } else if (isRemoved) {
            listeners.notifyListeners(l -> notifyRemoved(connection, l));
        }
    }

    private void refill() {
        // Rebuilds the contents after registration so updates that arrived before it are not lost.
        synchronizer.beginWrite();
        try {
            // The map is cleared under its own lock, then refilled one connection at a time.
            connections.clear();
        } finally {
            synchronizer.endWrite();
        }
        // Each add takes this list's write lock while the universe holds its read lock, so no
        // other universe write can interleave.
        universe.readConnections(connection -> {
            synchronizer.beginWrite();
            try {
                addIfMatching(filter, connection);
            } finally {
                synchronizer.endWrite();
            }
        });
    }

    private static void notifyAdded(BleCliqPdConnectionImpl connection, BleCliqPdConnectionList.Listener l) {
        l.onAdded(connection);
    }

    /**
     * A copy is returned so callers can iterate without holding the lock.
     */
    private ArrayList copyValues() {
        return new ArrayList(connections.values());
    }

    @Override
    public BleCliqPdConnectionList getSubList(Predicate<BleCliqPdConnection> test) {
        // The sublist applies this list's filter as well as test, but it is registered with the
        // universe and lives independently of this list.
        return FilteredConnectionList.createFiltered(universe,
                connection -> matches(test, connection));
    }

    private boolean matches(Predicate<BleCliqPdConnection> test, BleCliqPdConnection connection) {
        return filter.test(connection) && test.test(connection);
    }

    private static boolean acceptAll(BleCliqPdConnection connection) {
        return true;
    }
}
