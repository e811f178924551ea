/*
 * Holds the state of one mutual authentication with the chip: an identity, a timestamp fixed at
 * construction, the master AES key and an 8-byte nonce drawn from SecureRandom. setRandomOne
 * stores the device's 8-byte random, R1. computeAuthCodeOne then encrypts a payload built on R1
 * under a key derived from R1 and eight zero bytes. validateAuthenticationCodeTwo derives a second
 * key from R1 and the nonce, recomputes the device's code over a payload built on the nonce, and
 * on a match keeps that encryptor for requireEncryptor.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesEncryptor;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class CliqAsicSession {

    private static final Random RANDOM = new SecureRandom();

    private static final CliqFunctionCode FUNCTION_CODE = CliqFunctionCode.F_CONNECT_SOFTWARE;

    /**
     * Packs days, then minutes, as two little-endian 16-bit values and drops any higher bits: days
     * 0x1234 and minutes 90 give 34 12 5A 00.
     */
    private static byte[] timeBytes(CliqTimestamp timestamp) {
        byte[] timeBytes = new byte[4];
        int a = timestamp.getDays();
        timeBytes[0] = (byte) (a);
        timeBytes[1] = (byte) (a >> 8);
        int b = timestamp.getMinutes();
        timeBytes[2] = (byte) (b);
        timeBytes[3] = (byte) (b >> 8);
        return timeBytes;
    }

    /**
     * Five bytes: the function code, then gr and uid, each as a little-endian 16-bit value; gr
     * 0x0102, for example, gives 02 01.
     */
    private static byte[] functionBytes(CliqFunctionCode functionCode, int gr, int uid) {
        byte[] functionBytes = new byte[5];
        functionBytes[0] = functionCode.toByte();
        functionBytes[1] = (byte) (gr);
        functionBytes[2] = (byte) (gr >> 8);
        functionBytes[3] = (byte) (uid);
        functionBytes[4] = (byte) (uid >> 8);
        return functionBytes;
    }

    private static ImmutableByteArray randomBytes(int length) {
        byte[] data = new byte[length];
        RANDOM.nextBytes(data);
        return new ImmutableByteArray(data);
    }

    private final CliqIdentity identity;

    private final CliqTimestamp timeStamp;

    private final CliqAesKey masterKey;

    private CliqAesEncryptor encryptor;

    private final ImmutableByteArray nonce;

    private ImmutableByteArray randomOne;

    public CliqAsicSession(CliqIdentity identity, Date date, CliqAesKey masterKey) {
        this.identity = identity;
        this.timeStamp = new CliqTimestamp(date);
        this.masterKey = masterKey;

        // Drawn once per session, so repeating the authentication with this object reuses the same
        // nonce.
        this.nonce = randomBytes(8);
    }

    private CliqAesKey deriveKeyOne() {
        // Key one is the master-key ECB encryption of R1 padded to 16 bytes with eight zero bytes.
        ImmutableByteArray input = requireRandomOne().add(new byte[8]);
        ImmutableByteArray data = encryptEcb(masterKey, input);
        return new CliqAesKey(data);
    }

    private CliqAesKey deriveKeyTwo() {
        // Key two replaces that zero padding with the nonce, which ties it to this session's
        // random.
        ImmutableByteArray input = requireRandomOne().add(getNonce());
        ImmutableByteArray data = encryptEcb(masterKey, input);
        return new CliqAesKey(data);
    }

    private ImmutableByteArray requireRandomOne() {
        if (randomOne != null) {
            return randomOne;
        } else {
            throw new IllegalStateException("Random one has not been set!");
        }
    }

    ImmutableByteArray computeAuthCodeOne() {
        CliqAesKey derivedKey = deriveKeyOne();
        CliqAesEncryptor encryptor = new CliqAesEncryptor(derivedKey);
        return encryptAuthCode(encryptor);
    }

    int getAaCode() {
        return identity.getAaCode();
    }

    CliqAesEncryptor requireEncryptor() {
        if (encryptor != null) {
            return encryptor;
        } else {
            throw new IllegalStateException("Session has not been authenticated!");
        }
    }

    PaddedMksName getMksName() {
        return identity.getMksName();
    }

    ImmutableByteArray getNonce() {
        return nonce;
    }

    CliqTimestamp getTimeStamp() {
        return timeStamp;
    }

    public void setRandomOne(ImmutableByteArray randomBytes) {
        if (randomBytes.length() != 8) {
            throw new IllegalArgumentException("Trying to set invalid random.");
        }
        this.randomOne = randomBytes;
    }

    /**
     * A mismatch returns false and leaves any earlier encryptor in place; only a match makes
     * requireEncryptor usable.
     */
    public boolean validateAuthenticationCodeTwo(ImmutableByteArray bytes) {
        CliqAesKey derivedKey = deriveKeyTwo();
        CliqAesEncryptor encryptor = new CliqAesEncryptor(derivedKey);
        ImmutableByteArray computed = computeAuthCodeTwo(encryptor);
        boolean matches = computed.equals(bytes);
        if (matches) {
            this.encryptor = encryptor;
        }
        return matches;
    }

    private ImmutableByteArray computeAuthCodeTwo(CliqAesEncryptor encryptor) {
        return encryptor.encryptAuthenticationCode(buildPayload(getNonce()));
    }

    private static ImmutableByteArray encryptEcb(CliqAesKey key, ImmutableByteArray bytes) {
        return new CliqAesEncryptor(key).encryptEcb(bytes);
    }

    private ImmutableByteArray encryptAuthCode(CliqAesEncryptor encryptor) {
        return encryptor.encryptAuthenticationCode(buildPayload(requireRandomOne()));
    }

    /**
     * For an 8-byte random the layout is 32 bytes: random 8, time 4, the fixed 01 00 00 00, 5
     * bytes for this software's function code with gr and uid zero, 5 bytes for the identity's
     * function code, gr and uid, then 6 zero bytes.
     */
    private ImmutableByteArray buildPayload(ImmutableByteArray random) {
        return random
            .add(timeBytes(timeStamp))
            .add((byte) 1, (byte) 0, (byte) 0, (byte) 0)
            .add(functionBytes(FUNCTION_CODE, 0, 0))
            .add(functionBytes(identity.getFunctionCode(), identity.getGr(), identity.getUid()))
            .add(new byte[6]);
    }
}
