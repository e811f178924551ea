package com.assaabloy.stg.cliqconnect.keyupdater.messages.external;

/**
 * Signals that a cliq key has been identified.
 */
public class CliqKeyIdentified {
}
