/*
 * Stores the chosen directory service URL and per-MKS remote URL overrides in two separate private
 * preference files. The DS URL goes through DirectoryServiceUrlStorage. Overrides go through the
 * nested OverrideRemoteUrlStorage, which keys each URL by the MKS's numeric code and name and
 * rebuilds MksId values from those keys when listing them. The package-private constructor takes
 * the two preference objects directly, and the public one opens the named files.
 */
package com.assaabloy.stg.cliqconnect.main.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;
import com.assaabloy.stg.android.util.function.BiConsumer;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.DirectoryServiceUrlStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class GeneralSettings
{
    private static final String TAG = "GeneralSettings";
    private static final String DS_URL_PREFERENCES_NAME = "__ds__";
    private static final String REMOTE_URL_OVERRIDE_PREFERENCES_NAME = "directory_service_override";

    private final Logger logger = new Logger(this, TAG);
    private final OverrideRemoteUrlStorage overrideRemoteUrlStorage;
    private final DirectoryServiceUrlStorage directoryServiceUrlStorage;


    GeneralSettings(SharedPreferences sharedPreferencesDs, SharedPreferences sharedPreferencesOverride)
    {
        directoryServiceUrlStorage = new DirectoryServiceUrlStorage(sharedPreferencesDs);
        overrideRemoteUrlStorage = new OverrideRemoteUrlStorage(sharedPreferencesOverride);
    }


    public GeneralSettings()
    {
        this(ContextProvider.getSharedPreferences(DS_URL_PREFERENCES_NAME, Context.MODE_PRIVATE),
                ContextProvider.getSharedPreferences(REMOTE_URL_OVERRIDE_PREFERENCES_NAME, Context.MODE_PRIVATE)
        );
    }


    void setDsUrl(String url)
    {
        logger.info(String.format("setDsUrl(dsUrl=[%s])", url));

        directoryServiceUrlStorage.set(url);
    }


    String getDsUrl()
    {
        logger.info("getDsUrl()");

        return directoryServiceUrlStorage.get();
    }


    void putRemoteUrl(@NonNull MksId mksId, @NonNull String remoteUrl)
    {
        logger.debug(String.format("putRemoteUrl(mksId=[%s], remoteUrl=[%s])", mksId, remoteUrl));

        overrideRemoteUrlStorage.put(mksId, remoteUrl);
    }


    public String getRemoteUrl(@NonNull MksId mksId)
    {
        logger.info(String.format("getRemoteUrl(mksId=[%s])", mksId));

        return overrideRemoteUrlStorage.get(mksId);
    }


    void forEachRemoteUrl(BiConsumer<MksId, String> remoteUrlVisitor)
    {
        overrideRemoteUrlStorage.forEach(remoteUrlVisitor);
    }


    void removeRemoteUrl(@NonNull MksId mksId)
    {
        logger.info(String.format("removeRemoteUrl(mksId=[%s])", mksId));

        overrideRemoteUrlStorage.remove(mksId);
    }

    /**
     * Keeps one string entry per MKS in its own preferences file, so every key in that file is
     * expected to be an override key.
     */
    private static class OverrideRemoteUrlStorage
    {
        private static final String SUFFIX_REMOTE_URL = "remoteUrl";

        private final SharedPreferences sharedPreferences;


        OverrideRemoteUrlStorage(final SharedPreferences sharedPreferences)
        {
            this.sharedPreferences = sharedPreferences;
        }


        public String get(MksId mksId)
        {
            // Returns null when no override is stored for this MKS.
            return sharedPreferences.getString(getPreferenceName(mksId), null);
        }


        public void put(MksId mksId, String remoteUrl)
        {
            // Writing again for the same MksId replaces the earlier URL, because the key depends
            // only on the id.
            sharedPreferences
                    .edit()
                    .putString(getPreferenceName(mksId), remoteUrl)
                    .apply();
        }


        public void remove(MksId mksId)
        {
            sharedPreferences
                    .edit()
                    .remove(getPreferenceName(mksId))
                    .apply();
        }


        void forEach(BiConsumer<MksId, String> remoteUrlVisitor)
        {
            // Visits each override once; an entry whose value reads back as null is skipped.
            for (final MksId mksId : getAllMksIds())
            {
                final String remoteUrl = get(mksId);

                if (remoteUrl != null)
                {
                    remoteUrlVisitor.accept(mksId, remoteUrl);
                }
            }
        }


        private Collection<MksId> getAllMksIds()
        {
            // A set is used so that keys mapping to the same MksId are visited only once.
            final Set<MksId> mksIds = new HashSet<>();

            // Each key is expected to have the code:name:suffix form written by put; a key whose
            // first part is not an integer makes parseInt throw.
            for (final String preferenceName : sharedPreferences.getAll().keySet())
            {
                mksIds.add(getMksId(preferenceName));
            }

            return mksIds;
        }


        private static String getPreferenceName(MksId mksId)
        {
            // Example: aaCode 42 with a name that prints as ABC gives the key 42:ABC:remoteUrl.
            // Locale.ROOT keeps the number in plain digits whatever the device locale.
            return String.format(Locale.ROOT, "%d:%s:%s", mksId.getAaCode(), mksId.getMksName(), SUFFIX_REMOTE_URL);
        }


        private static MksId getMksId(final String preferenceName)
        {
            // The limit of 3 leaves any further colons in the last part, and only the first two
            // parts are read. A name containing a colon would be cut at it.
            final String[] keyParts = preferenceName.split(":", 3);
            final int aaCode = Integer.parseInt(keyParts[0]);
            final MksName mksName = MksName.fromString(keyParts[1]);

            return new MksId(aaCode, mksName);
        }

    }

}
