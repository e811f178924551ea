package com.assaabloy.stg.cliqconnect.android.domain;

import java.util.List;

/**
 * Contract specifying the read operations available from the selection repository.
 */
public interface UnmodifiableSelectionRepository<I, T> {

    /**
     * Every query here reads only the current selection, not all stored items.
     */
    boolean isEmptySelection();

    boolean containsSelected(I id);

    T getSelected(I id);

    T nullSafeGetSelected(I id);

    List<T> listSelected();

}
