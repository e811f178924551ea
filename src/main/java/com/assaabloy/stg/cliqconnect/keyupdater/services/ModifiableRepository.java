/*
 * Extends the read-only repository with adding a device and removing one by id.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;

interface ModifiableRepository<I, T> extends UnmodifiableRepository<I, T> {

    void add(T device);

    void remove(I id);
}
