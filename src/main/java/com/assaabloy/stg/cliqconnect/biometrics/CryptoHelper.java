/*
 * Turns plaintext bytes into Base64 text and back using a cipher the caller has already
 * initialised in the matching mode. Encryption runs doFinal and then encodes; decryption decodes
 * and then runs doFinal, so the string one produces is exactly the input the other expects.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

import android.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

final class CryptoHelper {
    static class EncryptionException extends Exception {
        private static final long serialVersionUID = 7797145978061724193L;

        EncryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    private CryptoHelper() {
        // utility class
    }

    /**
     * Only padding and block-size failures from doFinal are wrapped in EncryptionException; any
     * other exception passes through to the caller unchanged.
     */
    static String encryptBytes(byte[] data, Cipher cipher) throws EncryptionException {
        try {
            final byte[] encryptedBytes = cipher.doFinal(data);
            return bytesToBase64String(encryptedBytes);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new EncryptionException("Unable to encrypt.", e);
        }
    }

    static byte[] decryptBytes(String textBase64, Cipher cipher) throws EncryptionException {
        try {
            final byte[] encryptedBytes = base64StringToBytes(textBase64);
            return cipher.doFinal(encryptedBytes);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new EncryptionException("Unable to decrypt.", e);
        }
    }

    private static String bytesToBase64String(byte[] bytes) {
        // NO_WRAP keeps the output on one line with no line breaks, and decoding uses the same
        // flag so both directions agree.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] base64StringToBytes(String base64String) {
        return Base64.decode(base64String, Base64.NO_WRAP);
    }
}
