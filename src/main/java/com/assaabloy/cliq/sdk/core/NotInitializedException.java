/*
 * Unchecked state error whose message is the given name followed by a fixed not-initialized
 * phrase.
 */
package com.assaabloy.cliq.sdk.core;

public class NotInitializedException extends IllegalStateException {
    private static final long serialVersionUID = -3568994685167759964L;

    public NotInitializedException(String thing) {
        super(thing + " is not properly initialized!");
    }
}
