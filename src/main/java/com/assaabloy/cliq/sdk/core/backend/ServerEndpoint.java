package com.assaabloy.cliq.sdk.core.backend;

/** Different verticals in the backend. */
public enum ServerEndpoint {
    /**
     * BackendError compares these by identity, so each constant counts as a distinct error source.
     */
    URL_LOOKUP,
    ENROLLMENT,
    CWM,
    REMOTE,
    UNKNOWN
}
