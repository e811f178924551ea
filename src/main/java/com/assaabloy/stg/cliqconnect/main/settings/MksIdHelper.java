/*
 * Collects the distinct MKS identifiers known to the app from selected BLE keys, selected BLE PDs
 * and all USB PDs. A container adds an id only when both its aaCode and its MKS name are set. The
 * shared HashSet removes duplicates across the three sources.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MksIdHelper
{
    private MksIdHelper()
    {
    }


    static Set<MksId> getKnownMksIds()
    {
        final Set<MksId> mksIds = new HashSet<>();

        addMksIdsFromKeyContainers(mksIds, BleKeyContainerRepositoryFactory.getSelectionRepository().listSelected());
        addMksIdsFromKeyContainers(mksIds, BlePdRepositoryFactory.getSelectionRepository().listSelected());
        // USB PDs are read from the whole repository, not from a selection.
        addMksIdsFromKeyContainers(mksIds, UsbPdRepositoryFactory.getRepository().listAll());

        return mksIds;
    }


    private static void addMksIdsFromKeyContainers(Collection<MksId> mksIds, List<? extends AbstractKeyContainer> keyContainers)
    {
        for (final AbstractKeyContainer keyContainer : keyContainers)
        {
            final Integer aaCode = keyContainer.getAaCode();
            final String mksName = keyContainer.getMksName();

            // A container missing either value is skipped, so no MksId is built from partial data.
            if (aaCode != null && mksName != null)
            {
                final MksId mksId = new MksId(aaCode, MksName.fromString(mksName));

                mksIds.add(mksId);
            }
        }
    }

}
