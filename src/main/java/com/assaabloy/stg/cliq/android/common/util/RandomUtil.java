/*
 * Fills byte arrays of a requested length from one shared static Random, a SecureRandom unless the
 * nested test hook replaces it, and can render them as hex through ByteUtil. A replacement affects
 * every later call from any caller.
 */
package com.assaabloy.stg.cliq.android.common.util;

import androidx.annotation.VisibleForTesting;

import com.assaabloy.stg.cliq.android.common.Validate;

import java.security.SecureRandom;
import java.util.Random;

@SuppressWarnings("PMD.TestClassWithoutTestCases")
public final class RandomUtil {

    private static Random random = new SecureRandom();

    private RandomUtil() {
    }

    public static String getRandomBytesAsHex(final int numBytes) {
        return ByteUtil.toHexString(getRandomBytes(numBytes));
    }

    public static byte[] getRandomBytes(final int numBytes) {
        // Negative lengths are rejected here, and zero yields an empty array.
        Validate.isTrue(numBytes >= 0);
        final byte[] bytes = new byte[numBytes];
        random.nextBytes(bytes);
        return bytes;
    }

    @VisibleForTesting
    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static void ensureConstructorAndTestMethodCoverage() {
            new RandomUtil();
            new CallFromTestsOnly();
            setRandom(random);
        }

        public static void setRandom(final Random random) {
            RandomUtil.random = random;
        }
    }

}
