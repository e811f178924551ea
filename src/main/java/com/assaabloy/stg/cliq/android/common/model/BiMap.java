/*
 * Keeps a one-to-one mapping between keys and values in two hash maps: a forward map and its
 * mirror from value to key, so lookups in either direction are hash lookups. Apart from equals and
 * hashCode, every method that reads the maps holds the read lock, and putVerbose, remove,
 * removeKey, putAll and clear hold the write lock while they update both maps together. This keeps
 * each map the exact inverse of the other. Key, value and entry sets are returned as snapshot
 * copies, so later changes to the map do not show in them.
 */
package com.assaabloy.stg.cliq.android.common.model;

import com.assaabloy.stg.cliq.android.common.Validate;
import org.apache.commons.collections4.keyvalue.UnmodifiableMapEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Bi-directional HashMap like data structure.
 * This implementation is thread-safe and keeps invariants of maximum one key-value pairs concerning both keys and values at the
 * cost of additional, always present
 * hash map object. Setting value to an key and vice versa will remove an old key from the map.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class BiMap<K, V> implements Map<K, V> {

  /**
   * Both locks come from one ReentrantReadWriteLock, so readers run together while a writer
   * excludes everyone. Because it is reentrant, putAll can call putVerbose while it already holds
   * the write lock.
   */
  private final Lock readLock;
  private final Lock writeLock;

  /**
   * Every key→value pair here has a matching value→key pair in reversedMap, so the two maps always
   * have the same size.
   */
  private final Map<K, V> regularMap;
  private final Map<V, K> reversedMap;

  public BiMap() {
    this(new HashMap<K, V>(), new HashMap<>());
  }

  /**
   * The instance takes ownership of the given maps; the factory methods always pass fresh copies,
   * so no two instances share storage.
   */
  private BiMap(final HashMap<K, V> regularMap, final HashMap<V, K> reversedMap) {
    this.regularMap = regularMap;
    this.reversedMap = reversedMap;

    final ReadWriteLock lock = new ReentrantReadWriteLock();
    this.readLock = lock.readLock();
    this.writeLock = lock.writeLock();
  }

  /**
   * Copies the maps into a new instance.
   *
   * @param other Map to copy.
   */
  public static <K, V> BiMap<K, V> create(final BiMap<K, V> other) {
    final HashMap<K, V> newRegularMap;
    final HashMap<V, K> newReversedMap;

    // Both copies are made under one hold of the other map's read lock, so no write can land
    // between them and the copies stay inverses of each other.
    other.readLock.lock();
    try {
      newRegularMap = new HashMap<>(other.regularMap);
      newReversedMap = new HashMap<>(other.reversedMap);
    } finally {
      other.readLock.unlock();
    }

    return new BiMap<>(newRegularMap, newReversedMap);
  }

  /**
   * The other map's reversed map becomes the forward map here, so keys and values swap; for
   * example, {a→1} yields {1→a}.
   */
  public static <K, V> BiMap<K, V> createFromReversed(final BiMap<V, K> other) {
    final HashMap<K, V> newRegularMap;
    final HashMap<V, K> newReversedMap;

    other.readLock.lock();
    try {
      newRegularMap = new HashMap<>(other.reversedMap);
      newReversedMap = new HashMap<>(other.regularMap);
    } finally {
      other.readLock.unlock();
    }

    return new BiMap<>(newRegularMap, newReversedMap);
  }

  @Override
  public int size() {
    readLock.lock();
    try {
      return regularMap.size();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public boolean isEmpty() {
    readLock.lock();
    try {
      return regularMap.isEmpty();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public boolean containsKey(final Object key) {
    readLock.lock();
    try {
      return regularMap.containsKey(key);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * A value lookup is a key lookup in the reversed map, not a scan over all values.
   */
  @Override
  public boolean containsValue(final Object value) {
    readLock.lock();
    try {
      return reversedMap.containsKey(value);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public V get(final Object key) {
    readLock.lock();
    try {
      return regularMap.get(key);
    } finally {
      readLock.unlock();
    }
  }

  public K getKey(final V value) {
    readLock.lock();
    try {
      return reversedMap.get(value);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Returns only the value previously held by the key; any key displaced from the value is
   * dropped, and putVerbose reports it.
   */
  @Override
  public V put(final K key, final V value) {
    return putVerbose(key, value).getOldValueForKey();
  }

  /**
   * Example: with {a→1, b→2}, put(a, 2) replaces 1 with 2 under a, deletes 1 from the reverse map,
   * and points 2 at a. That returns b, which is then removed from the forward map. The result is
   * {a→2} and OldMapping(b, 1).
   */
  public OldMapping<K, V> putVerbose(final K key, final V value) {
    // Nulls are rejected before locking, so neither map ever holds null, and a null result from a
    // map's put or remove below means there was no earlier mapping.
    Validate.notNull(key);
    Validate.notNull(value);
    V oldValue;
    K oldKey;
    writeLock.lock();
    try {
      oldValue = regularMap.put(key, value);
      // Putting an existing pair again changes neither map, and the returned OldMapping then holds
      // the given key and value rather than nulls.
      if (value.equals(oldValue)) {
        return new OldMapping<>(key, value);
      }

      if (oldValue != null) {
        reversedMap.remove(oldValue);
      }
      oldKey = reversedMap.put(value, key);

      // Without this removal, two keys would map to the same value.
      if (oldKey != null) {
        regularMap.remove(oldKey);
      }
    } finally {
      writeLock.unlock();
    }

    return new OldMapping<>(oldKey, oldValue);
  }

  @Override
  public V remove(final Object key) {
    Validate.notNull(key);
    V oldValue;
    writeLock.lock();
    try {
      oldValue = regularMap.remove(key);

      if (oldValue != null) {
        reversedMap.remove(oldValue);
      }
    } finally {
      writeLock.unlock();
    }

    return oldValue;
  }

  public K removeKey(final V value) {
    Validate.notNull(value);
    K oldKey;
    writeLock.lock();
    try {
      oldKey = reversedMap.remove(value);

      if (oldKey != null) {
        regularMap.remove(oldKey);
      }
    } finally {
      writeLock.unlock();
    }

    return oldKey;
  }

  /**
   * Pairs are applied in the argument's iteration order, and a later pair can displace an earlier
   * one that shares its key or value, so the size can grow by less than map.size(). Readers see
   * either none or all of the batch.
   */
  @Override
  public void putAll(final Map<? extends K, ? extends V> map) {
    writeLock.lock();
    try {
      for (final Entry<? extends K, ? extends V> e : map.entrySet()) {
        putVerbose(e.getKey(), e.getValue());
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public void clear() {
    writeLock.lock();
    try {
      regularMap.clear();
      reversedMap.clear();
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  public Set<K> keySet() {
    Set<K> keys;
    readLock.lock();
    try {
      keys = new HashSet<>(regularMap.keySet());
    } finally {
      readLock.unlock();
    }

    // Unmodifiable, we don't want to mess with private fields.
    return Collections.unmodifiableSet(keys);
  }

  @Override
  public Set<V> values() {
    Set<V> values;
    readLock.lock();
    try {
      values = new HashSet<>(reversedMap.keySet());
    } finally {
      readLock.unlock();
    }

    // Unmodifiable, we don't want to mess with private fields.
    return Collections.unmodifiableSet(values);
  }

  /**
   * Each entry is wrapped as unmodifiable, so setValue cannot reach the internal map and bypass
   * the reverse map.
   */
  @Override
  public Set<Entry<K, V>> entrySet() {
    final Set<Entry<K, V>> entries = new HashSet<>();

    readLock.lock();
    try {
      for (final Entry<K, V> e : regularMap.entrySet()) {
        entries.add(new UnmodifiableMapEntry<>(e));
      }
    } finally {
      readLock.unlock();
    }

    return entries;
  }

  /**
   * Only the forward map is compared and hashed, since the reverse map is derived from it; no lock
   * is taken here.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final BiMap<?, ?> biMap = (BiMap<?, ?>) obj;
    return Objects.equals(regularMap, biMap.regularMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(regularMap);
  }

  /**
   * Holds what putVerbose displaced: oldKey is the key that previously held the new value and
   * oldValue is the value the new key previously held; each is null when there was none.
   */
  public static class OldMapping<K, V> {

    private final K oldKey;
    private final V oldValue;

    OldMapping(final K oldKey, final V oldValue) {
      this.oldKey = oldKey;
      this.oldValue = oldValue;
    }

    public K getOldKeyForValue() {
      return oldKey;
    }

    public V getOldValueForKey() {
      return oldValue;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }

      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      final OldMapping<?, ?> that = (OldMapping<?, ?>) obj;
      return Objects.equals(oldKey, that.oldKey)
        && Objects.equals(oldValue, that.oldValue);
    }

    @Override
    public int hashCode() {
      return Objects.hash(oldKey, oldValue);
    }
  }
}
