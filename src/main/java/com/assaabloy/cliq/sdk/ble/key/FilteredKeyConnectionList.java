/*
 * Presents the in-range connections of a BleCliqKeyConnectionUniverse that pass a predicate, and
 * reports additions and removals to its own background and UI listeners. The factories seed the
 * map in the constructor, register with the universe, then refill, so changes reported between
 * seeding and registration are not lost. After that, onConnectionChanged keeps membership current.
 * This list's own read-write lock guards the map, and listeners are notified only after that lock
 * is released. Sublists are separate lists on the same universe whose predicate is the parent's
 * predicate and the sub-predicate together.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.SimpleListenerHandler;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.android.util.function.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class FilteredKeyConnectionList implements BleCliqKeyConnectionList, BleCliqKeyConnectionUniverse.ConnectionChangeListener {
    private final BleCliqKeyConnectionUniverse manager;
    private final Map<MacAddress, BleCliqKeyConnectionImp> connections;
    private final Predicate<BleCliqKeyConnection> filter;
    private final SimpleListenerHandler<Listener> listenerHandler;
    private final ReadWriteSynchronizer synchronizer;

    private FilteredKeyConnectionList(BleCliqKeyConnectionUniverse manager) {
        this(manager, new Predicate<BleCliqKeyConnection>() {
            @Override public boolean test(BleCliqKeyConnection bleCliqKeyConnection) {
                return acceptAll(bleCliqKeyConnection);
            }
        });
    }

    private FilteredKeyConnectionList(BleCliqKeyConnectionUniverse manager, Predicate<BleCliqKeyConnection> filter) {
        connections = new HashMap<>();
        listenerHandler = new SimpleListenerHandler<>();
        synchronizer = new ReadWriteSynchronizer();
        this.manager = manager;
        this.filter = filter;
        // The list is not yet registered with the universe, so no onConnectionChanged call can
        // reach this map while it is filled without this list's lock.
        manager.forEachInRangeLocked(new Consumer<BleCliqKeyConnectionImp>() {
            @Override public void accept(BleCliqKeyConnectionImp bleCliqKeyConnection) {
                addIfMatches(filter, bleCliqKeyConnection);
            }
        });
    }

    /**
     * The universe keeps its listeners in a weak set, so this list keeps receiving changes only
     * while the caller holds on to it.
     */
    static FilteredKeyConnectionList create(BleCliqKeyConnectionUniverse manager) {
        FilteredKeyConnectionList list = new FilteredKeyConnectionList(manager);
        manager.registerListener(list);
        list.refill();
        return list;
    }

    static FilteredKeyConnectionList createFiltered(BleCliqKeyConnectionUniverse manager, Predicate<BleCliqKeyConnection> filter) {
        FilteredKeyConnectionList list = new FilteredKeyConnectionList(manager, filter);
        manager.registerListener(list);
        list.refill();
        return list;
    }

    /**
     * Range and predicate are evaluated before the lock; membership then decides the event. A key
     * that was absent and now matches is added and fires onAdded, and one that was present but no
     * longer matches is removed and fires onRemoved. A key that stays in or stays out fires
     * nothing, even if its data changed.
     */
    @Override public void onConnectionChanged(BleCliqKeyConnectionImp connection) {
        final MacAddress macAddress = connection.getMacAddress();
        final boolean inFilter = connection.isInRange() && filter.test(connection);
        boolean added = false;
        boolean removed = false;
        synchronizer.beginWrite();
        try {
            boolean hasConnection = connections.containsKey(macAddress);
            added = !hasConnection && inFilter;
            removed = hasConnection && !inFilter;
            if (added) {
                connections.put(macAddress, connection);
            } else if (removed) {
                connections.remove(macAddress);
            }
        } finally {
            synchronizer.endWrite();
        }

        if (added) {
            listenerHandler.notifyListeners(new Consumer<Listener>() {
                @Override public void accept(Listener listener) {
                    listener.onAdded(connection);
                }
            });
        } else if (removed) {
            listenerHandler.notifyListeners(new Consumer<Listener>() {
                @Override public void accept(Listener listener) {
                    listener.onRemoved(connection);
                }
            });
        }
    }

    /**
     * The new list registers on the universe directly, not on this list. It tests this list's
     * predicate first and then the sub-predicate, and applies the in-range check itself.
     */
    @Override public BleCliqKeyConnectionList getSubList(Predicate<BleCliqKeyConnection> filter) {
        return createFiltered(manager, new Predicate<BleCliqKeyConnection>() {
            @Override public boolean test(BleCliqKeyConnection bleCliqKeyConnection) {
                return matchesFilter(filter, bleCliqKeyConnection);
            }
        });
    }

    private boolean matchesFilter(Predicate<BleCliqKeyConnection> subFilter, BleCliqKeyConnection connection) {
        return filter.test(connection) && subFilter.test(connection);
    }

    /**
     * Returns a copy taken under the read lock, so later changes do not show up in the returned
     * collection.
     */
    @Override public Collection<BleCliqKeyConnection> getAll() {
        return synchronizer.performRead(new ReadWriteSynchronizer.Supplier<ArrayList>() {
            @Override public ArrayList get() {
                return copyConnections();
            }
        });
    }

    @Override public boolean isEmpty() {
        return synchronizer.performRead(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override public boolean get() {
                return connections.isEmpty();
            }
        });
    }

    @Override public void registerBackgroundListener(Listener listener) {
        listenerHandler.registerBackgroundListener(listener);
    }

    @Override public void registerUiListener(Listener listener) {
        listenerHandler.registerUiListener(listener);
    }

    @Override public int size() {
        return synchronizer.performRead(new ReadWriteSynchronizer.Supplier<Integer>() {
            @Override
            public Integer get() {
                return connections.size();
            }
        });
    }

    @Override public void unregisterBackgroundListener(Listener listener) {
        listenerHandler.unregisterBackgroundListener(listener);
    }

    @Override public void unregisterUiListener(Listener listener) {
        listenerHandler.unregisterUiListener(listener);
    }

    private ArrayList copyConnections() {
        return new ArrayList<>(connections.values());
    }

    private static boolean acceptAll(BleCliqKeyConnection connection) {
        return true;
    }

    private void refill() {
        // Rebuilds the contents after registration so updates that arrived before it are not lost.
        synchronizer.beginWrite();
        try {
            connections.clear();
        } finally {
            synchronizer.endWrite();
        }
        // Each re-add takes this list's write lock separately, inside the universe's read lock.
        manager.forEachInRangeLocked(new Consumer<BleCliqKeyConnectionImp>() {
            @Override public void accept(BleCliqKeyConnectionImp bleCliqKeyConnection) {
                synchronizer.beginWrite();
                try {
                    addIfMatches(filter, bleCliqKeyConnection);
                } finally {
                    synchronizer.endWrite();
                }
            }
        });
    }

    /**
     * The caller must hold the write lock or be the constructor. Range is not checked here because
     * forEachInRangeLocked only passes in-range connections.
     */
    private void addIfMatches(Predicate<BleCliqKeyConnection> filter, BleCliqKeyConnectionImp c) {
        if (filter.test(c)) {
            connections.put(c.getMacAddress(), c);
        }
    }
}
