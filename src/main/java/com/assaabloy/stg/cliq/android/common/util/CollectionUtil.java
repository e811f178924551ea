/*
 * Collection helpers for handing over concrete Serializable types, for printing collections, and
 * for comparing them as multisets regardless of order. orderIndependentEquals and
 * orderIndependentHashCode work together, so collections with the same elements and counts compare
 * equal and hash alike.
 */
package com.assaabloy.stg.cliq.android.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionUtil {

    private CollectionUtil() { /* Utility class */ }

    public static <T extends Serializable> ArrayList<T> toSerializableList(Collection<T> inputList) {
        // Returns the same instance when it is already an ArrayList, so later changes through
        // either reference affect both; anything else is copied.
        if (inputList instanceof ArrayList) {
            return (ArrayList<T>) inputList;
        }
        return new ArrayList<>(inputList);
    }

    public static <T extends Serializable, E extends Serializable> HashMap<T, E> toSerializableMap(
            Map<T, E> map) {
        // Follows the same rule as for lists: a HashMap is returned as is, and anything else is
        // copied.
        if (map instanceof HashMap) {
            return (HashMap<T, E>) map;
        }
        return new HashMap<>(map);
    }

    public static <T> String toReadableString(Collection<T> collection) {
        if (collection == null) {
            return "null";
        }

        // Produces output such as {[a], [b]}, and an empty collection gives {}; toString is called
        // on each element, so elements must not be null.
        StringBuilder sb = new StringBuilder("{");
        for (T t : collection) {
            // Length 1 means only the opening brace has been written, so no separator comes before
            // the first element.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append('[').append(t.toString()).append(']');
        }

        return sb.append("}").toString();
    }

    public static <T> boolean orderIndependentEquals(Collection<T> a, Object b) {
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        // Requires identical runtime classes, so an ArrayList and a LinkedList with the same
        // elements are not equal.
        if (a.getClass() != b.getClass()) {
            return false;
        }

        return orderIndependentEquals(a, (Collection<T>) b);
    }

    private static <T> boolean orderIndependentEquals(Collection<T> a, Collection<T> b) {
        int aSize = a.size();
        int bSize = b.size();
        if (aSize != bSize) {
            return false;
        }

        // Removes each element of b from a copy of a, so counts matter: [x, x, y] against [x, y,
        // y] fails at the second y.
        Collection<T> cKeys = new ArrayList<>(a);
        for (T element : b) {
            if (!cKeys.remove(element)) {
                return false;
            }
        }

        return cKeys.isEmpty();
    }

    public static <T> int orderIndependentHashCode(Collection<T> collection) {
        // XOR ignores order, which matches orderIndependentEquals, and the size is the starting
        // value; an element present twice cancels itself, so [x, x] hashes to 2.
        int hashCode = collection.size();
        for (T t : collection) {
            hashCode ^= (t == null) ? 0 : t.hashCode();
        }

        return hashCode;
    }
}
