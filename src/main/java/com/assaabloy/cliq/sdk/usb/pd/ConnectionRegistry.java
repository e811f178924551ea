/*
 * Keeps a live view of PD connections that pass a filter, keyed by serial number, and tells
 * listeners when a connection enters or leaves it. A registry is filled from the monitor's
 * forEachAttached when built, then registered as the monitor's observer, so each
 * onConnectionChanged call re-checks one connection. Map changes happen under the write lock,
 * reads and snapshots happen under the read lock, and listener callbacks run only after the lock
 * is released. Sublists are separate registries on the same monitor with a combined filter.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.SimpleListenerHandler;
import com.assaabloy.stg.android.util.function.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class ConnectionRegistry
        implements UsbCliqPdConnectionList, UsbCliqPdConnectionRegistry.UsbCliqPdConnectionObserver
{
    /**
     * At most one connection per serial is held, and onConnectionChanged does not swap in a
     * different object whose serial is already present.
     */
    private final Map<String, UsbCliqPdConnectionImpl> connectionsBySerial = new HashMap<>();

    private final UsbCliqPdConnectionRegistry monitor;
    private final Predicate<UsbCliqPdConnection> filter;
    private final SimpleListenerHandler<UsbCliqPdConnectionList.Listener> listeners = new SimpleListenerHandler<>();
    private final ReadWriteSynchronizer lock = new ReadWriteSynchronizer();

    private ConnectionRegistry(UsbCliqPdConnectionRegistry monitor)
    {
        this(monitor, ConnectionRegistry::acceptAll);
    }

    private ConnectionRegistry(UsbCliqPdConnectionRegistry monitor,
                               Predicate<UsbCliqPdConnection> filter)
    {
        this.monitor = monitor;
        this.filter = filter;
        // Filling runs in the constructor, before the create methods register the instance as an
        // observer.
        monitor.forEachAttached((c) -> this.addIfMatches(filter, c));
    }

    private void addIfMatches(final Predicate<UsbCliqPdConnection> filter,
                              final UsbCliqPdConnectionImpl c)
    {
        if (filter.test(c))
        {
            this.connectionsBySerial.put(c.getSerialNumber(), c);
        }
    }

    static ConnectionRegistry create(final UsbCliqPdConnectionRegistry monitor)
    {
        var list = new ConnectionRegistry(monitor);
        monitor.registerObserver(list);
        return list;
    }

    static ConnectionRegistry createFiltered(final UsbCliqPdConnectionRegistry monitor,
                                             final Predicate<UsbCliqPdConnection> filter)
    {
        var list = new ConnectionRegistry(monitor, filter);
        monitor.registerObserver(list);
        return list;
    }

    @Override
    public void onConnectionChanged(final UsbCliqPdConnectionImpl c)
    {
        String serial = c.getSerialNumber();
        // Checked before the lock is taken; membership needs the connection to be attached and to
        // pass this registry's filter.
        boolean shouldBeAttached = c.isAttached() && this.filter.test(c);
        boolean add;
        boolean remove;
        this.lock.beginWrite();
        try
        {
            // Decides from current membership: a serial in the map whose connection is now
            // detached gives remove, while one still attached and matching gives neither, so
            // repeated changes to a member send no event.
            boolean isAttached = this.connectionsBySerial.containsKey(serial);
            add = !isAttached && shouldBeAttached;
            remove = isAttached && !shouldBeAttached;
            if (add)
            {
                this.connectionsBySerial.put(serial, c);
            }
            else if (remove)
            {
                this.connectionsBySerial.remove(serial);
            }
        }
        finally
        {
            this.lock.endWrite();
        }


        // Listeners are called after endWrite, so they do not run while this registry's write lock
        // is held.
        if (add)
        {
            this.listeners.notifyListeners(l -> notifyAdded(c, l));
        }
        else if (remove)
        {
            this.listeners.notifyListeners(l -> notifyRemoved(c, l));
        }
        // Only send events if the list changed
    }

    private static void notifyAdded(UsbCliqPdConnectionImpl c, UsbCliqPdConnectionList.Listener l)
    {
        l.onAdded(c);
    }

    private static void notifyRemoved(UsbCliqPdConnectionImpl c, UsbCliqPdConnectionList.Listener l)
    {
        l.onRemoved(c);
    }

    @Override
    public Collection<UsbCliqPdConnection> getAll()
    {
        return this.lock.performRead(this::snapshot);
    }

    /**
     * Creates a snapshot of all the current connections. The returned list will not reflect any
     * changes following creation of the list.
     *
     * @return a copy of the current connections
     * @see #getAll
     */
    private ArrayList snapshot()
    {
        return new ArrayList(this.connectionsBySerial.values());
    }

    @Override
    public UsbCliqPdConnectionList getSubList(Predicate<UsbCliqPdConnection> filter)
    {
        // The sublist observes the monitor directly rather than this list, and its filter needs
        // both this registry's filter and the given one, so nested sublists keep narrowing. Each
        // call registers one more observer with the monitor.
        return ConnectionRegistry.createFiltered(this.monitor,
                                                 (e) -> this.matchesFilter(filter, e));
    }

    @Override
    public boolean isEmpty()
    {
        return this.lock.performRead(this.connectionsBySerial::isEmpty);
    }

    @Override
    public void registerBackgroundListener(UsbCliqPdConnectionList.Listener l)
    {
        this.listeners.registerBackgroundListener(l);
    }

    @Override
    public void registerUiListener(UsbCliqPdConnectionList.Listener l)
    {
        this.listeners.registerUiListener(l);
    }

    @Override
    public int size()
    {
        return this.lock.performRead(this.connectionsBySerial::size);
    }

    @Override
    public void unregisterBackgroundListener(UsbCliqPdConnectionList.Listener l)
    {
        this.listeners.unregisterBackgroundListener(l);
    }

    @Override
    public void unregisterUiListener(UsbCliqPdConnectionList.Listener l)
    {
        this.listeners.unregisterUiListener(l);
    }

    private static boolean acceptAll(UsbCliqPdConnection c)
    {
        return true;
    }

    private boolean matchesFilter(Predicate<UsbCliqPdConnection> filter,
                                  UsbCliqPdConnection uiDevice)
    {
        // This registry's own filter is checked first, so the given filter only sees connections
        // this list would accept.
        return this.filter.test(uiDevice) && filter.test(uiDevice);
    }
}
