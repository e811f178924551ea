/*
 * Contract for an agreement that callers can check and then mark as accepted.
 */
package com.assaabloy.stg.cliqconnect.main.home.db;

public interface Acceptor
{
    boolean hasBeenAccepted();
    void accept();
}
