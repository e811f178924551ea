/*
 * Read-only contract for looking up and listing values by id.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import java.util.List;

public interface UnmodifiableRepository<I, T> {

    boolean contains(I id);

    T get(I id);

    T nullSafeGet(I id);

    List<T> listAll();

}
