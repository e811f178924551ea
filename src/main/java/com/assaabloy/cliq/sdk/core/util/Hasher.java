/*
 * Produces a salted SHA-256 digest of a string as a hex string. The data is prefixed with a
 * class-wide constant and then a per-instance salt.
 */
package com.assaabloy.cliq.sdk.core.util;

import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

    private final Logger logger = new Logger(this, "Hasher");
    private final String salt;

    public Hasher(String salt) {
        this.salt = salt;
    }

    /**
     * Hashes class constant, instance salt and data, in that order, as UTF-8 bytes. If no SHA-256
     * provider exists, it logs the data and returns the fixed marker "[no hash]".
     */
    public String weakOneWayHash(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            md.update((HashSalt + salt + data).getBytes(StandardCharsets.UTF_8));
            return ByteUtil.bytesToHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            logger.assertion(String.format("Failed to hash string: [%s]", data), e);
            return "[no hash]";
        }
    }

    private static final String HashSalt = "22Y-_U6N";
}
