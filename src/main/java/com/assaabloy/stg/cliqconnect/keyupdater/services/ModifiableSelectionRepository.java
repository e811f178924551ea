/*
 * Extends the read-only selection repository with selecting an item and unselecting it by its id.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;

interface ModifiableSelectionRepository<I, T> extends UnmodifiableSelectionRepository<I, T> {

    void addSelected(T blePd);

    void removeSelected(I macAddress);
}
