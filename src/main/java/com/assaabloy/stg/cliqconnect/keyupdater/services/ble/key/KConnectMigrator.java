/*
 * Copies a legacy key's kConnect into the SDK's cache-backed KConnectStorage, and separately
 * clears it from the container and its persisted record.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.PersistedBleKey;
import com.assaabloy.stg.cliqconnect.keyupdater.services.database.SelectedBleKeyDatabase;

/**
 * Moves the kConnect of a legacy key into the SDK's {@link KConnectStorage} and clears it from
 * the locally persisted key.
 */
@Deprecated
class KConnectMigrator {
  private static final String TAG = "KConnectMigrator";
  private final Logger logger = new Logger(this, TAG);

  /**
   * Holds the locally persisted selected keys that cleanupKConnect rewrites.
   */
  private final SelectedBleKeyDatabase bleKeyDatabase = new SelectedBleKeyDatabase();

  void migrate(CliqIdentity cliqIdentity, CliqAesKey kConnectKey) {
    KConnectStorage storage = new KConnectStorage(CliqCache.getInstance());
    // Writes only when the storage has no kConnect for this identity, so an existing entry is
    // never overwritten and repeated calls do nothing.
    if (storage.get(cliqIdentity) == null) {
      logger.info(String.format("Legacy key (%s) detected. About to migrate kConnect to SDK...", cliqIdentity));
      migrateKConnect(cliqIdentity, kConnectKey, storage);
      logger.info("Done.");
    }
  }

  void cleanupKConnect(MacAddress macAddress, BleKeyContainer bleKeyContainer) {
    // The container is cleared before it is copied into a PersistedBleKey, so the stored record no
    // longer holds the kConnect.
    bleKeyContainer.setKConnect(null);
    logger.info("Cleaning up kConnect for key: " + bleKeyContainer.getMarking());
    // putIfExists is keyed by the MAC address string, so a key without an existing record gets no
    // new one.
    bleKeyDatabase.putIfExists(macAddress.toString(), new PersistedBleKey(bleKeyContainer));
  }

  private static void migrateKConnect(CliqIdentity cliqIdentity, CliqAesKey kConnectKey, KConnectStorage storage) {
    storage.put(cliqIdentity, kConnectKey);
  }
}
