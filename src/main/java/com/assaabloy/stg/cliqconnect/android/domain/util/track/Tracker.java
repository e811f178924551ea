/*
 * Sends tracking events to listeners held in one static map keyed by string. Registering under an
 * existing key replaces that key's listener. track() calls every listener synchronously on the
 * caller's thread, in the map's unspecified order. A nested helper lets tests read or clear the
 * map.
 */
package com.assaabloy.stg.cliqconnect.android.domain.util.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tracker {

    /**
     * A concurrent map lets listeners be registered while track() iterates, without
     * ConcurrentModificationException. The iteration is weakly consistent, so a listener added
     * mid-loop may or may not see that event.
     */
    private static final Map<String, Listener> LISTENERS = new ConcurrentHashMap<>();



    public interface Listener {

        void onNewTrackerData(TrackerData trackerData);

    }



    /**
     * A null key or listener throws NullPointerException, because ConcurrentHashMap rejects nulls.
     */
    public static void registerListener(String key, Listener listener) {
        LISTENERS.put(key, listener);
    }

    public static void track(TrackerData trackerData) {
        for (Listener listener : LISTENERS.values()) {
            listener.onNewTrackerData(trackerData);
        }
    }



    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
            // Hiding constructor (all methods should be static)
        }

        static Map<String, Listener> getListenerMap() {
            // This is a read-only view, so later registrations and clears still show through it.
            return Collections.unmodifiableMap(LISTENERS);
        }

        public static List<Listener> getListeners() {
            // This is a snapshot copy that later map changes do not affect.
            return new ArrayList<>(LISTENERS.values());
        }

        public static void clearListeners() {
            LISTENERS.clear();
        }

    }

}
