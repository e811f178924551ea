/*
 * Stateless marker message: any two instances are equal and share hash code 11, so receivers can
 * match on the type alone.
 */
package com.assaabloy.stg.cliqconnect.messages;

/**
 * Indicates that the CLIQ device service has started.
 */
public final class CliqDeviceServiceStarted {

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
        return 11;
    }
}
