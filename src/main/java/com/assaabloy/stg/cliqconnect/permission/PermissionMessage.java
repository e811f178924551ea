/*
 * Pairs a request code with one of four outcomes. Each check tests for one exact outcome, so a
 * partial grant is not reported as granted. DENIED and CANCELLED both return false from both
 * checks.
 */
package com.assaabloy.stg.cliqconnect.permission;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The answer to a permission request, tagged with the request's code.
 */
public class PermissionMessage {

    public enum Result {
        GRANTED, PARTIALLY_GRANTED, DENIED, CANCELLED
    }

    private final int requestCode;
    private final Result result;

    public PermissionMessage(final int requestCode, final Result result) {
        this.requestCode = requestCode;
        this.result = result;
    }

    public boolean isGranted() {
        return result == Result.GRANTED;
    }

    public boolean isPartiallyGranted() {
        // Complements isGranted: PARTIALLY_GRANTED returns false there and true here.
        return result == Result.PARTIALLY_GRANTED;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("requestCode", requestCode)
                .append("result", result)
                .toString();
    }
}
