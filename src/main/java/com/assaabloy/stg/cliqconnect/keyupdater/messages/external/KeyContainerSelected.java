/*
 * Final marker event with no fields; only its type carries meaning.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external;

public final class KeyContainerSelected {
}
