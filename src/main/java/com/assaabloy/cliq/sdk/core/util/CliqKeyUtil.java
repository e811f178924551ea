package com.assaabloy.cliq.sdk.core.util;

import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqKeyException;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;

/**
 * Key state checks. Each variant without CliqKeyException reads the key's KeyStatus instead of the
 * key's own getters.
 */
public final class CliqKeyUtil {

    private CliqKeyUtil() {
        // Suppress default constructor for noninstantiability
    }

    /**
     * Key needs revalidation when the current time is after the end time of
     * key's validity period when the revalidation feature is enabled.
     * @param timeMillis Time to compare against
     * @return true, if the need for revalidation has to be checked;
     *         false, if the need for revalidation should not be checked
     */
    private static boolean isRevalidationDue(CliqKey key, long timeMillis) throws CliqKeyException {
        // The end time is inclusive: a validity end equal to timeMillis already counts as due.
        return key.getValidityEndTimeMillis() <= timeMillis && key.isUsingRevalidation();
    }

    /**
     * PIN activation is needed if any of the following are true:
     * <ul>
     * <li>PIN needs to be entered because all operations are blocked.
     * <li>PIN is not set for the K-LOL.
     * <li>The K-LOL instance was removed (needs to be re-added) from cache.
     * @param key Key to check
     * @return true if PIN activation is needed, false otherwise.
     * @throws CliqKeyException Internal error
     */
    private static boolean isPinActivationNeeded(CliqKey key) throws CliqKeyException {
        // Thanks to short-circuiting, storage is consulted only when PIN activation is used and
        // the PIN is both set and not blocked.
        return key.isUsingPinActivation() && (key.isPinBlocked() || !key.isPinSet() || isMissingFromStorage(key));
    }

    /**
     * Same rule as isPinActivationNeeded, but the PIN flags come from the KeyStatus.
     */
    private static boolean isPinActivationNeededForStatus(CliqKey key) {
        KeyStatus status = key.requireKeyStatus();
        return status.isUsingPinActivation() && (status.isPinBlocked() || !status.isPinSet() || isMissingFromStorage(key));
    }

    /**
     * Checks if any of the involved operations like activate, deactivate, change
     * PIN etc. are possible. Operations are not possible if PIN is blocked
     * or if the K-FOB is not introduced to the library.
     * @param key Key to check
     * @return true if the key supports PIN and at least one operation is possible,
     *         false otherwise
     * @throws CliqKeyException Internal error
     */
    public static boolean isAnyActivationOperationPossible(CliqKey key) throws CliqKeyException {
        // When PIN activation is in use, this is exactly the negation of isPinActivationNeeded.
        // When it is not in use, both return false. Unlike there, storage is checked first, so
        // every call does a lookup.
        return !isMissingFromStorage(key) && key.isUsingPinActivation()
                && key.isPinSet() && !key.isPinBlocked();
    }

    /**
     * Same rule as isAnyActivationOperationPossible, but the PIN flags come from the KeyStatus.
     */
    public static boolean isAnyActivationOperationPossibleRequireKeyStatus(CliqKey key) {
        KeyStatus status = key.requireKeyStatus();
        return !isMissingFromStorage(key) && status.isUsingPinActivation()
                && status.isPinSet() && !status.isPinBlocked();
    }

    public static boolean isUpdateRequired(CliqKey key, long timeMillis) throws CliqKeyException {
        // Checks run cheapest first. The storage lookup inside the PIN check happens only if the
        // key time is valid and revalidation is not due.
        return !key.isKeyTimeValid() || isRevalidationDue(key, timeMillis) || isPinActivationNeeded(key);
    }

    /**
     * Same rule as isUpdateRequired, but all flags are read from the KeyStatus.
     */
    public static boolean isUpdateRequiredRequireKeyStatus(CliqKey key, long timeMillis) {
        KeyStatus status = key.requireKeyStatus();
        return !status.isKeyTimeValid() || isRevalidationDue(status, timeMillis)
                || isPinActivationNeededForStatus(key);
    }

    private static boolean isRevalidationDue(KeyStatus status, long timeMillis) {
        return status.getValidityEndTimeMillis() <= timeMillis && status.isUsingRevalidation();
    }

    /**
     * A new storage view over the shared cache singleton is built on every call. A key counts as
     * missing when its identity maps to null.
     */
    private static boolean isMissingFromStorage(CliqKey key) {
        KConnectStorage storage = new KConnectStorage(CliqCache.getInstance());
        return storage.get(key.getCliqIdentity()) == null;
    }
}
