/*
 * Classifies a data notification by its first byte, converted with ByteUtil.byteToInt and matched
 * against the codes 0 to 3. An empty array, or any other value, maps to UNKNOWN, which the queue
 * logs and ignores.
 */
package com.assaabloy.cliq.sdk.ble.communication;

import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.util.Arrays;

/**
 * Different Kinds of CLIQ data notifications
 */
enum DataNotificationType {

    PD_SYNC_RESPONSE_AVAILABLE(0),
    KEY_SYNC_RESPONSE_AVAILABLE(1),
    KEY_ASYNC_COMMAND_AVAILABLE(2),
    KEY_ASYNC_RESPONSE_AVAILABLE(3),
    UNKNOWN(-1);

    private final int code;

    DataNotificationType(int code) {
        this.code = code;
    }

    static DataNotificationType fromNotification(final ImmutableByteArray bytes) {
        if (bytes.length() > 0) {
            int b = ByteUtil.byteToInt(bytes.get(0));
            // Each code is distinct, so findAny yields at most one constant.
            return Arrays.stream(DataNotificationType.values())
                .filter((e) -> e.code == b)
                .findAny().orElse(UNKNOWN);
        }
        return UNKNOWN;
    }
}
