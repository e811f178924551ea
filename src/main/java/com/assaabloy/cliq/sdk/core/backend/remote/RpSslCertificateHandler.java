/*
 * Gives the shared SSL base handler the settings for the remote programming connection.
 * Certificates are read from the ssl/cliqremote asset directory and no client key manager is
 * supplied. A single lazily created instance is shared.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.backend.AbstractSslCertificateHandler;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import javax.net.ssl.KeyManagerFactory;

@SuppressWarnings("JavadocType")
class RpSslCertificateHandler extends AbstractSslCertificateHandler
{
    private static volatile RpSslCertificateHandler instance;

    static RpSslCertificateHandler getInstance()
    {
        // Double-checked locking: the volatile field is read once into a local and read again
        // under the class lock, so threads that race past the first null check still create only
        // one instance.
        RpSslCertificateHandler result = instance;
        if (result == null)
        {
            synchronized (RpSslCertificateHandler.class)
            {
                result = instance;
                if (result == null)
                {
                    instance = result = new RpSslCertificateHandler();
                    Logger.debug(RpSslCertificateHandler.class.getSimpleName(), String.format("New instance created: [%s])", result));
                }
            }
        }

        return result;
    }

    @Override
    protected KeyManagerFactory getKeyManagerFactory()
    {
        // no client certificate for RP Remote
        return null;
    }

    @Override
    protected String getSslAssetDirectory()
    {
        return "ssl/cliqremote";
    }
}
