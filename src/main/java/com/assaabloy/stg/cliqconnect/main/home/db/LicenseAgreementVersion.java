/*
 * Names the license version that acceptance checks look for; a new value makes stored acceptances
 * no longer match.
 */
package com.assaabloy.stg.cliqconnect.main.home.db;

public final class LicenseAgreementVersion
{
    public static final String CURRENT_VERSION = "cliq_connect_eula_20160427";


    private LicenseAgreementVersion()
    {
    }

}
