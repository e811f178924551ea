/*
 * Hands out a new preferences-backed license acceptor on each get call, typed only as Acceptor.
 */
package com.assaabloy.stg.cliqconnect.main.home.db;

public class LicenseAgreementAcceptorFactory
{
    public Acceptor get()
    {
        return new LicenseAgreementAcceptor();
    }

}
