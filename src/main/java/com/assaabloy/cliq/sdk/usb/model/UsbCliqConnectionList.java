package com.assaabloy.cliq.sdk.usb.model;

import com.assaabloy.stg.android.util.function.Predicate;

import java.util.Collection;

/**
 * A list of {@link UsbCliqConnection}s.
 *
 */
public interface UsbCliqConnectionList<T extends UsbCliqConnection, U extends UsbCliqConnectionList<T, U>>
{

    /**
     * Creates a snapshot copy of all current connections in this list.
     */
    Collection<T> getAll();

    /**
     * Returns a sublist of this list, filtered by the specified filter.
     * @param filter defines which connections to include in the sublist.
     * @return the filtered sublist
     */
    U getSubList(Predicate<T> filter);

    /**
     * Checks if this list is empty.
     * @return {@code true} if the list is empty, otherwise {@code false}
     */
    boolean isEmpty();

    /**
     * Returns the size of this list.
     * @return the list size
     */
    int size();
}
