/*
 * Collection of connections of type T; the self-referencing U parameter makes getSubList return
 * the implementing list type.
 */
package com.assaabloy.cliq.sdk.ble.model;

import com.assaabloy.stg.android.util.function.Predicate;

import java.util.Collection;

public interface BleCliqConnectionList<T extends BleCliqConnection, U extends BleCliqConnectionList<T, U>> {
    Collection<T> getAll();
    U getSubList(Predicate<T> predicate);
    boolean isEmpty();
    int size();
}
