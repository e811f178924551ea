package com.assaabloy.stg.cliqconnect.messages;

/**
 * The state of the location device has changed to {@code MODE_ON}.
 */
public final class SystemLocationEnabled {

    /**
     * Instances carry no fields, so any two objects of this exact class are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 13;
    }
}
