/*
 * Builds an RpDiscoveryResponse from a JSON object by reading its integer minApiVersion and
 * maxApiVersion fields, for Gson to use when decoding discovery replies.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

class RpDiscoveryDeserializer implements JsonDeserializer<RpDiscoveryResponse> {

    @Override
    public RpDiscoveryResponse deserialize(final JsonElement json,
                                         final Type typeOfT,
                                         final JsonDeserializationContext context) {

        final JsonObject object = json.getAsJsonObject();
        final int minApiVersion = readInt(object, "minApiVersion");
        final int maxApiVersion = readInt(object, "maxApiVersion");
        
        return new RpDiscoveryResponse(minApiVersion, maxApiVersion);
    }

    private static int readInt(final JsonObject object, final String name) {
        // A missing field makes get return null, so getAsInt then throws. A top-level element that
        // is not an object fails earlier, in getAsJsonObject.
        return object.get(name).getAsInt();
    }
}
