package com.assaabloy.cliq.sdk.core.asic.crypto;

/**
 * Might be thrown whenever an AES encryption operation fails.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
class AesEncryptionException extends RuntimeException {
    private static final long serialVersionUID = -1492466875956796725L;

    /**
     * Unchecked, so callers of the encrypt methods do not have to declare it.
     */
    AesEncryptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
