/*
 * Derives two identity properties for events: the "gr:uid" string and a one-way hash of the
 * trimmed MKS name.
 */
package com.assaabloy.cliq.sdk.core.tracker;

import com.assaabloy.cliq.sdk.core.util.Hasher;

final class TrackerHashes {
    private static final Hasher hasher = new Hasher("HASHER_SALT_PLACEHOLDER");

    static String grAndUid(final TrackerData data) {
        return data.getGr() + ':' + data.getUid();
    }

    static String hashedMksName(final TrackerData data) {
        return hasher.weakOneWayHash(data.getMksName().trim());
    }
}
