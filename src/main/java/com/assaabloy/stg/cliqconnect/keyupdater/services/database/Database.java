/*
 * Generic key-to-value store contract; list returns every entry together as a single map.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.database;

import java.util.Map;

/**
 * A persisted key/value store.
 */
public interface Database<K, V> {

    boolean contains(K key);

    Map<K, V> list();

    void remove(K key);

    int size();

    void put(K key, V value);
}
