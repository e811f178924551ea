/*
 * Holds the advertised data of one key behind its own read-write lock: name, RSSI, pairing mode,
 * bonded flag, OAD mode and whether it is in range. Each setter changes fields through a private
 * helper, run under the write lock, that reports whether anything actually changed. Only then,
 * after the lock is released, is a log line written and onChange run. Name, pairing mode, bonded
 * flag and OAD mode can be saved as JSON in CliqCache under a key built from the address. RSSI and
 * range are not saved, so load restores them as -127 and out of range.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectionData {
    private final Logger logger;
    private final CliqCache cache;
    private final MacAddress address;
    private final Runnable onChange;
    private final ReadWriteSynchronizer synchronizer;
    private BleCliqPairingMode pairingMode;
    private boolean bonded;
    private String bleName;
    private boolean inOadMode;
    private int rssi;
    private boolean inRange;

    /**
     * Built from a live scan, so the key starts out in range.
     */
    ConnectionData(CliqCache cache, MacAddress address, String bleName, int rssi,
                   BleCliqPairingMode pairingMode, boolean bonded, boolean inOadMode, Runnable onChange) {
        this(cache, address, bleName, rssi, true, pairingMode, bonded, inOadMode, onChange);
    }

    private ConnectionData(CliqCache cache, MacAddress address, String bleName, int rssi, boolean inRange,
                   BleCliqPairingMode pairingMode, boolean bonded, boolean inOadMode, Runnable onChange) {
        synchronizer = new ReadWriteSynchronizer();
        logger = new Logger(this, "ConnectionData");
        this.cache = cache;
        this.address = address;
        this.bleName = bleName;
        this.rssi = rssi;
        this.inRange = inRange;
        this.pairingMode = pairingMode;
        this.bonded = bonded;
        this.inOadMode = inOadMode;
        this.onChange = onChange;
    }

    /**
     * Returns null when nothing is cached for the address, or when the cached JSON is malformed or
     * lacks a field, since the JSONException is swallowed. onChange is stored but not run.
     */
    static ConnectionData load(CliqCache cache, MacAddress address, Runnable onChange) {
        String cachedData = cache.getData(cacheKey(address));
        if (cachedData != null) {
            try {
                JSONObject json = new JSONObject(cachedData);
                return new ConnectionData(cache,
                        address,
                        json.getString("bleName"),
                        -127,
                        false,
                        BleCliqPairingMode.fromInt(json.getInt("pairingMode")),
                        json.getBoolean("bonded"),
                        json.getBoolean("inOadMode"),
                        onChange
                );
            }catch (JSONException ignored) {}
        }
        return null;
    }

    MacAddress getAddress() {
        return address;
    }

    String getBleName() {
        return synchronizer.performRead(new ReadWriteSynchronizer.Supplier<String>() {
            @Override
            public String get() {
                return readBleName();
            }
        });
    }

    BleCliqPairingMode getPairingMode(){
        return synchronizer.performRead(new ReadWriteSynchronizer.Supplier<BleCliqPairingMode>() {
            @Override
            public BleCliqPairingMode get() {
                return readPairingMode();
            }
        });
    }

    int getRssi() {
        return synchronizer.performRead(new ReadWriteSynchronizer.Supplier<Integer>() {
            @Override
            public Integer get() {
                return readRssi();
            }
        });
    }

    boolean isBonded() {
        return synchronizer.performRead(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return readBonded();
            }
        });
    }

    boolean isInOadMode() {
        return synchronizer.performRead(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return readInOadMode();
            }
        });
    }

    boolean isInRange() {
        return synchronizer.performRead(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return readInRange();
            }
        });
    }

    void removeFromCache() {
        cache.removeData(cacheKey(address));
    }

    /**
     * onChange fires only when the value differs, so repeating the same RSSI stays silent.
     */
    void setRssi(int rssi) {
        if (synchronizer.performWrite(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return updateRssi(rssi);
            }
        })) {
            logger.verbose(String.format("%s now has new RSSI.", address));
            onChange.run();
        }
    }

    /**
     * The cache is refreshed only when an entry already exists, so scans never create cache
     * entries on their own; saveToCache must be called once for a key to be persisted. Saving
     * happens after the write lock is released and takes the read lock for its snapshot.
     */
    void updateScanData(final String bleName, final int rssi, final BleCliqPairingMode pairingMode,
                        final boolean bonded, final boolean inOadMode) {
        if (synchronizer.performWrite(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return applyScanData(bleName, rssi, pairingMode,bonded, inOadMode);
            }
        })) {
            if (hasCachedData()) {
                saveToCache();
            }
            logger.verbose(String.format("%s now has new bleName / RSSI.", address));
            onChange.run();
        }
    }

    /**
     * Fields are copied into the JSON under the read lock, so a saved entry never mixes values
     * from two concurrent updates. Nothing is written when writeToJson fails.
     */
    void saveToCache() {
        final JSONObject json = new JSONObject();
        if (synchronizer.performRead(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return writeToJson(json);
            }
        })) {
            cache.setData(cacheKey(address), json.toString());
        }
    }

    void setInOadMode(final boolean inOadMode) {
        if (synchronizer.performWrite(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override public boolean get() {
                return updateOadMode(inOadMode);
            }
        })) {
            logger.verbose(String.format("%s now has new OAD mode.", address));
            onChange.run();
        }
    }

    void markInRange() {
        setInRangeValue(true);
    }

    void markOutOfRange() {
        setInRangeValue(false);
    }

    /**
     * The key depends only on the address, so each address maps to one cache entry.
     */
    private static String cacheKey(MacAddress address) {
        return "ConnectionData." + address.toLong();
    }

    private boolean updateOadMode(boolean inOadMode) {
        if (this.inOadMode == inOadMode) {
            return false;
        }

        this.inOadMode = inOadMode;
        return true;
    }

    private boolean writeToJson(JSONObject json) {
        try {
            json.put("bleName", bleName);
            json.put("pairingMode", pairingMode.toInt());
            json.put("bonded", bonded);
            json.put("inOadMode", inOadMode);
            return true;
        } catch (JSONException e) {
            logger.error("Unable to save data to cache.", e);
        }
        return false;
    }

    /**
     * Counts as no change when every value matches, the key is already in range, and the pairing
     * mode matches or is UNKNOWN. Otherwise all values are taken and the key is marked in range,
     * but an UNKNOWN pairing mode keeps the stored one. For example, with stored PERIPHERAL_INIT
     * and RSSI -60, a scan with UNKNOWN and -60 is ignored, while UNKNOWN and -70 updates RSSI to
     * -70 and keeps PERIPHERAL_INIT.
     */
    private boolean applyScanData(String bleName, int rssi, BleCliqPairingMode pairingMode,
                               boolean bonded, boolean inOadMode) {
        if (this.bleName.equals(bleName) && this.rssi == rssi && inRange && (this.pairingMode == pairingMode ||
                pairingMode == BleCliqPairingMode.UNKNOWN) && this.bonded == bonded && this.inOadMode == inOadMode) {
            logger.warning("Ignoring new values...");
            return false;
        }

        this.bleName = bleName;
        this.rssi = rssi;
        inRange = true;

        if (pairingMode != BleCliqPairingMode.UNKNOWN) {
            this.pairingMode = pairingMode;
        }
        this.bonded = bonded;

        this.inOadMode = inOadMode;

        return true;
    }

    /**
     * Shared by markInRange and markOutOfRange; returning false for an unchanged value keeps
     * onChange from firing.
     */
    private boolean updateInRange(boolean newInRange) {
        if (inRange == newInRange) {
            return false;
        }

        this.inRange = newInRange;
        return true;
    }

    private boolean updateRssi(int newRssi) {
        if (rssi == newRssi) {
            return false;
        }

        rssi = newRssi;
        return true;
    }

    /**
     * Reads the cache on each call; no cached-state flag is kept here.
     */
    private boolean hasCachedData() {
        return cache.getData(cacheKey(address)) != null;
    }

    private void setInRangeValue(boolean newInRange) {
        if (synchronizer.performWrite(new ReadWriteSynchronizer.BooleanSupplier() {
            @Override
            public boolean get() {
                return updateInRange(newInRange);
            }
        })) {
            logger.verbose(String.format("%s now considered in range.", address));
            onChange.run();
        }
    }

    private String readBleName() {
        return bleName;
    }

    private BleCliqPairingMode readPairingMode() {
        return pairingMode;
    }

    private Integer readRssi() {
        return rssi;
    }

    private boolean readBonded() {
        return bonded;
    }

    private boolean readInOadMode() {
        return inOadMode;
    }

    private boolean readInRange() {
        return inRange;
    }
}
