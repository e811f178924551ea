/*
 * Holds a connection's advertised name, RSSI and in-range flag behind its own lock, and persists
 * only the name as JSON in CliqCache under a key derived from the address. Each mutator changes
 * state under the write lock and runs changeListener only when a value actually changed, after the
 * lock is released. Data restored with load starts out of range with RSSI -127 until a scan update
 * arrives.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectionData {
    private final Logger logger = new Logger(this, "ConnectionData");
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    private final CliqCache cache;
    private final MacAddress address;
    private String bleName;
    private int rssi;
    private boolean inRange;
    private final Runnable changeListener;

    ConnectionData(CliqCache cache, MacAddress address, String bleName, int rssi, Runnable changeListener) {
        // Data built from a fresh scan always starts in range.
        this(cache, address, bleName, rssi, true, changeListener);
    }

    static ConnectionData load(CliqCache cache, MacAddress address, Runnable changeListener) {
        String json = cache.getData(cacheKey(address));
        // Both a missing entry and JSON that fails to parse or lacks bleName give null, so callers
        // must handle an absent result.
        if (json == null) {
            return null;
        } else {
            try {
                JSONObject o = new JSONObject(json);
                return new ConnectionData(cache, address, o.getString("bleName"), -127, false,
                        changeListener);
            } catch (JSONException ignored) {
                return null;
            }
        }
    }

    private boolean isStored() {
        return cache.getData(cacheKey(address)) != null;
    }

    private String readBleName() {
        return bleName;
    }

    private Integer readRssi() {
        return rssi;
    }

    private boolean readInRange() {
        return inRange;
    }

    MacAddress getAddress() {
        return address;
    }

    String getBleName() {
        return synchronizer.performRead(this::readBleName);
    }

    int getRssi() {
        // The boxed Integer from the locked read is unboxed here.
        return synchronizer.performRead(this::readRssi);
    }

    boolean isInRange() {
        return (synchronizer.performRead(this::readInRange));
    }

    void removeFromCache() {
        cache.removeData(cacheKey(address));
    }

    void saveToCache() {
        JSONObject json = new JSONObject();
        // The cache is written only when the JSON was built under the read lock; on a JSON error
        // the stored entry is left as it was.
        if (synchronizer.performRead(() -> writeJson(json))) {
            cache.setData(cacheKey(address), json.toString());
        }
    }

    void markInRange() {
        setInRange(true);
    }

    void markOutOfRange() {
        setInRange(false);
    }

    private ConnectionData(CliqCache cache, MacAddress address, String bleName, int rssi, boolean inRange, Runnable changeListener) {
        this.cache = cache;
        this.address = address;
        this.bleName = bleName;
        this.rssi = rssi;
        this.inRange = inRange;
        this.changeListener = changeListener;
    }

    private void setInRange(boolean inRange) {
        // changeListener runs only when the flag actually flipped, and only after the write lock
        // is released.
        if (synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier) () -> setInRangeFlag(inRange))) {
            logger.verbose(String.format("%s now considered in range.", address));
            changeListener.run();
        }
    }

    private boolean writeJson(JSONObject json) {
        try {
            json.put("bleName", bleName);
            return true;
        } catch (JSONException e) {
            logger.error("Unable to save data to cache.", e);
            return false;
        }
    }

    void updateScanData(String bleName, int rssi) {
        if (synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier)() -> updateNameAndRssi(bleName, rssi))) {
            // The cache is refreshed only if an entry already exists, so scan updates never create
            // one; saveToCache must be called first.
            if (isStored()) {
                saveToCache();
            }
            logger.verbose(String.format("%s now has new bleName / RSSI.", address));
            changeListener.run();
        }
    }

    private boolean setInRangeFlag(boolean inRange) {
        if (this.inRange == inRange) {
            return false;
        }
        this.inRange = inRange;
        return true;
    }

    private static String cacheKey(MacAddress address) {
        // The key uses the numeric form of the address, so each address maps to exactly one entry.
        return "ConnectionData." + address.toLong();
    }

    private boolean updateNameAndRssi(String bleName, int rssi) {
        // Any change in name or RSSI, or an out-of-range flag, counts as an update. For example,
        // the same name and RSSI arriving while out of range still returns true and brings the
        // data back in range.
        if (this.bleName.equals(bleName) && this.rssi == rssi && inRange) {
            return false;
        }
        this.bleName = bleName;
        this.rssi = rssi;
        this.inRange = true;
        return true;
    }

    void updateRssi(int rssi) {
        if (synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier)() -> setRssi(rssi))) {
            logger.verbose(String.format("%s now has new RSSI.", address));
            changeListener.run();
        }
    }

    private boolean setRssi(int rssi) {
        // An unchanged RSSI returns false, so the listener is not run and nothing is logged.
        if (this.rssi == rssi) {
            return false;
        }
        this.rssi = rssi;
        return true;
    }
}
