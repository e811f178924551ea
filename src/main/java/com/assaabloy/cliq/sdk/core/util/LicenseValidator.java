/*
 * Decides whether a caller may use the SDK. A request passes when the caller's package name is in
 * a fixed set, or when a salted SHA-256 of the key system's code and trimmed name equals one of a
 * fixed set of hex digests. Both sets are unmodifiable and built once when the class loads.
 */
package com.assaabloy.cliq.sdk.core.util;

import com.assaabloy.cliq.sdk.core.model.MksId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class LicenseValidator {

    private LicenseValidator() {
        // Suppress default constructor for noninstantiability
    }

    private static boolean isAllowedPackage(String app) {
        return allowedPackages.contains(app);
    }

    /**
     * Short-circuits, so the hash is computed only when the package check fails.
     */
    public static boolean isValid(String callerPackageName, MksId mksId) {
        return isAllowedPackage(callerPackageName) || isKnownLicenseHash(mksId);

    }

    private static boolean isKnownLicenseHash(MksId mksId) {
        // The hashed text is the AA code, a colon, then the trimmed system name, so code 5 with
        // name "X" gives "5:X". The resulting hex string must equal a stored entry exactly,
        // because HashSet.contains compares with equals.
        String trimmedName = mksId.getAaCode() + ":" + mksId.getMksName().toTrimmedString();
        String hash = hasher.weakOneWayHash(trimmedName);
        return knownLicenseHashes.contains(hash);
    }

    private static final Set<String> allowedPackages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.assaabloy.cliq.sdk.testapp",
            "com.assaabloy.stg.cliqconnect.android",
            "com.assaabloy.stg.cliq.go.android"
    )));

    private static final Hasher hasher = new Hasher("io5fnBrv");

    private static final Set<String> knownLicenseHashes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "8AC419173B3B890677565A20D2E0E3610945C50979ECC3C190A130E29C0DCEDA",
            "A724A023D2EA741DF07C51A3718F404EDDEFAA9B816CD46F1D4ECA9F62B44BF2",
            "693813E787E859038C38346D328E88AFD3F63439A0235836018E83E57F0E1BBD",
            "EBB62081F2AF8D8A5C9538818B4E43DBFA6ED5101AF67832F3D0B438CE6DD37D",
            "A8FC4DB18E2AEE2A1BDA44B49CB86F18536CF543506C14EFFCDF3A689FADEE21",
            "22704C45BD48E0C4324934DD341623A9F34135D9F78611A2ABAE6E52503142E1",
            "DF960637AB1E9BA526B73DE539CBB4D2693B6F92D18FF43B43A3F96618DD78E4"
    )));
}
