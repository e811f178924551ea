package com.assaabloy.cliq.sdk.core.asic.crypto;

import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Encryption used to communicate with the CliQ ASIC.
 */
public class CliqAesEncryptor {

    /**
     * Shared by all instances and used only for the random leading bytes in encryptAsic.
     */
    private static final Random random = new SecureRandom();

    private final BlockCipher cipher;
    private final CipherParameters keyParameters;

    public CliqAesEncryptor(final CliqAesKey key) {
        // One chaining cipher is shared by every call. encryptCbc re-inits it each time, so no
        // chaining state carries over from one call to the next.
        cipher = new CBCBlockCipher(new AESEngine());
        keyParameters = new KeyParameter(key.toBytes());
    }

    /**
     * Encrypts the supplied data with AES.
     *
     * @param plainText data that should be encrypted.
     * @return encrypted data.
     */
    private byte[] encryptCbc(final byte[] plainText) {
        // No padding is added, so plainText must be a whole number of 16-byte blocks. The output
        // has the same length as the input.
        final byte[] encrypted = new byte[plainText.length];
        final BufferedBlockCipher bufferedBlockCipher = new BufferedBlockCipher(this.cipher);
        bufferedBlockCipher.init(true, this.keyParameters);

        final int offset = bufferedBlockCipher.processBytes(plainText, 0, plainText.length, encrypted, 0);

        try {
            bufferedBlockCipher.doFinal(encrypted, offset);
        } catch (final InvalidCipherTextException e) {
            throw new AesEncryptionException("Could not encrypt data with AES CBC.", e);
        }

        return encrypted;
    }

    /**
     * Calculates the ASIC MAC using the supplied unencrypted data.
     *
     * @param headerAndData header and data on the form: HEADER || DATA.
     * @return last 8 bytes of the AES-128 CMAC.
     */
    public ImmutableByteArray calculateAsicMac(final ImmutableByteArray headerAndData) {
        // Keeps bytes 8 to 15 of the 16-byte CMAC, which is the last 8 bytes.
        return computeCmac(headerAndData).getRange(8, 16);
    }

    /**
     * Pads and encrypts the raw data using AES-128-CBC for the ASIC.
     *
     * @param rawData data to pad and encrypt
     * @return encrypted data.
     */
    public ImmutableByteArray encryptAsic(final ImmutableByteArray rawData) {
        // dummy (7 bytes) + length field (1 byte) + raw data + padding (up to 15 bytes) = N * 16 bytes

        final int overhead = 7 /* dummy */ + 1 /* length field */;
        // Worked example: 10 raw bytes give unpaddedLength 18, 2 blocks, paddedLength 32 and a
        // padding count of 14. Empty data gives 16 bytes with a count of 8, and 8 raw bytes give
        // 16 bytes with a count of 0.
        final int unpaddedLength = rawData.length() + overhead; // Length including overhead.
        final int blocks = ((unpaddedLength - 1) / 16) + 1; // Fit into an integer number of blocks.

        final int paddedLength = blocks * 16;
        final byte[] paddedBytes = new byte[paddedLength];

        // Dummy,
        final byte[] dummyData = randomBytes(7);
        // The random leading bytes make the ciphertext differ between calls with the same data.
        System.arraycopy(dummyData, 0, paddedBytes, 0, dummyData.length);

        // Number of padding bytes.
        paddedBytes[dummyData.length] = (byte) (paddedLength - unpaddedLength);

        // The raw data starts right after the count byte. The trailing padding bytes are left as
        // zeros.
        ImmutableByteArray.arrayCopy(rawData, 0, paddedBytes, 8, rawData.length());

        return new ImmutableByteArray(encryptCbc(paddedBytes));
    }

    /**
     * Encrypts the authentication code for the ASIC.
     *
     * @param authCode authentication code to encrypt.
     * @return encrypted authentication code.
     */
    public ImmutableByteArray encryptAuthenticationCode(final ImmutableByteArray authCode) {
        // Only the first 32 bytes are used, and the result is 16 bytes.
        final byte[] left = authCode.getRange(0, 16).getRaw();
        final byte[] right = authCode.getRange(16, 32).getRaw();

        // Each encryptCbc call starts afresh, so the chaining is done by hand here: the result is
        // E(right XOR E(left)).
        final byte[] encryptedLeft = encryptCbc(left);

        final byte[] xored = new byte[16];
        for (int i = 0; i < xored.length; i++) {
            xored[i] = (byte) (right[i] ^ encryptedLeft[i]);
        }

        return new ImmutableByteArray(encryptCbc(xored));
    }

    /**
     * Encrypts data with AES ECB.
     * <p>
     * If data length &lt; 16, zero bytes will be appended to the data before encrypting.
     * </p>
     *
     * @param data data to encrypt. Should be no greater than 16 bytes.
     * @return 16 bytes of encrypted data.
     * @throws IllegalArgumentException if supplied data is greater than 16 bytes in length.
     */
    public ImmutableByteArray encryptEcb(final ImmutableByteArray data) {
        // The "ECB" result comes from encryptCbc on exactly one 16-byte block. No IV is supplied
        // to the chaining cipher, so that block is encrypted as in ECB.
        byte[] encrypted;
        final int length = data.length();
        if (length == 16) {
            encrypted = data.getRaw();
        } else if (length < 16) {
            // Add zero bytes to fill up to 16 bytes.
            final byte[] padding = new byte[16 - length];
            encrypted = data.add(padding).getRaw();
        } else {
            throw new IllegalArgumentException("ECB should only be used to encrypt one block of data!");
        }

        return new ImmutableByteArray(encryptCbc(encrypted));
    }

    private ImmutableByteArray computeCmac(final ImmutableByteArray data) {
        final byte[] mac = new byte[16];
        // A new CMac is created per call, so calls do not share MAC state.
        final Mac mac2 = new CMac(new AESEngine());

        mac2.init(this.keyParameters);
        mac2.update(data.getRaw(), 0, data.length());
        mac2.doFinal(mac, 0);

        return new ImmutableByteArray(mac);
    }

    private static byte[] randomBytes(final int length) {
        final byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
