package com.assaabloy.stg.cliqconnect.messages;

/**
 * The state of the location devices has changed to {@code MODE_OFF}.
 */
public final class SystemLocationDisabled {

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
        return 17;
    }

}
