/*
 * Records and checks, in a private shared-preferences file, whether the current license agreement
 * version has been accepted. Accepted versions are kept together as a string set under one key.
 * Accepting a new version adds it to that set and keeps the earlier ones. A check only asks
 * whether the current version is in the set.
 */
package com.assaabloy.stg.cliqconnect.main.home.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

import java.util.HashSet;
import java.util.Set;

class LicenseAgreementAcceptor implements Acceptor
{
    private static final String PREFERENCES_NAME = "__default__";
    private static final String LICENSE_AGREEMENT_READ = "LICENSE_AGREEMENT_READ";


    @Override
    public boolean hasBeenAccepted()
    {
        return loadReadOnlyFromPreferences().contains(LicenseAgreementVersion.CURRENT_VERSION);
    }


    @Override
    public void accept()
    {
        writeToPreferences(LicenseAgreementVersion.CURRENT_VERSION);
    }


    private Set<String> loadReadOnlyFromPreferences()
    {
        synchronized (this)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences();

            // An empty default set means nothing was ever accepted, so the check returns false.
            return sharedPreferences.getStringSet(LICENSE_AGREEMENT_READ, new HashSet<>());
        }
    }


    private void writeToPreferences(final String agreement)
    {
        synchronized (this)
        {
            final SharedPreferences sharedPreferences = getSharedPreferences();
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // The set returned by getStringSet must not be changed in place, so a copy is extended
            // and written back.
            final Set<String> approvedAgreements = new HashSet<>(sharedPreferences.getStringSet(LICENSE_AGREEMENT_READ, new HashSet<>()));

            approvedAgreements.add(agreement);

            editor.putStringSet(LICENSE_AGREEMENT_READ, approvedAgreements);
            // apply writes to disk in the background, but the in-memory preferences update at
            // once, so a later hasBeenAccepted already sees the new version.
            editor.apply();
        }
    }


    private SharedPreferences getSharedPreferences()
    {
        return ContextProvider.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
