/*
 * Holds the lowest and highest API version reported by the remote programming server and exposes
 * them only through toString, since the class has no getters.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

/**
 * The API versions the remote programming server supports.
 */
public class RpDiscoveryResponse {
    private final int minApiVersion;
    private final int maxApiVersion;

    /**
     * Package-private, so only code in this package can build one.
     */
    RpDiscoveryResponse(final int minApiVersion, final int maxApiVersion) {
        this.minApiVersion = minApiVersion;
        this.maxApiVersion = maxApiVersion;
    }

    @Override
    public String toString() {
        return "RpDiscoveryResponse{" +
                "minApiVersion=" + minApiVersion +
                ", maxApiVersion=" + maxApiVersion +
                '}';
    }
}
