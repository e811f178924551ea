package com.assaabloy.cliq.sdk.usb.pd;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.assaabloy.cliq.sdk.core.NotInitializedException;
import com.assaabloy.stg.android.util.function.Predicate;

/**
 * Manages the Cliq Programming Device connections.
 *
 */
public class UsbCliqPdConnectionManager
{

    /**
     * Volatile so requireService sees init and deinit from other threads without taking the lock.
     */
    private volatile UsbCliqPdConnectionStore service;

    private static final UsbCliqPdConnectionManager instance = new UsbCliqPdConnectionManager();

    private UsbCliqPdConnectionManager()
    {
    }

    public static UsbCliqPdConnectionManager getInstance()
    {
        return instance;
    }

    /**
     * Initializes the {@code UsbCliqPdConnectionManager}.
     *
     * @param context an Android application context.
     */
    public void init(Context context)
    {
        // Keeps only the application context, because the service outlives any single Activity.
        context = context.getApplicationContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // getSystemService returns null when the USB service is unavailable.
        if (usbManager == null)
        {
            throw new UnsupportedOperationException(
                    "Invalid context. App does not support USB OTG.");
        }

        synchronized (this)
        {
            // Repeated init calls do nothing; the service built by the first call stays.
            if (this.service == null)
            {
                this.service = new UsbCliqPdConnectionStore(context, usbManager);
            }
        }
    }

    /**
     * Deinitializes the {@code UsbCliqPdConnectionManager}.
     * <p>
     * Shuts down the connection service.
     */
    public void deinit()
    {
        synchronized (this)
        {
            if (this.service != null)
            {
                // After this, every call except init throws NotInitializedException until init
                // runs again.
                this.service.shutdown();

                this.service = null;
            }
        }
    }

    /**
     * Returns a CLIQ programming device connection.
     * @param serialNumber of the PD.
     * @return the device connection
     */
    public UsbCliqPdConnection get(String serialNumber)
    {
        return this.requireService().getConnection(serialNumber);
    }

    /**
     * Returns all connections.
     */
    public UsbCliqPdConnectionList getKnown()
    {
        return this.requireService().getConnections();
    }

    /**
     * Returns a list of Cliq programming device connections matching a condition.
     */
    public UsbCliqPdConnectionList getKnown(Predicate<UsbCliqPdConnection> filter)
    {
        return this.requireService().getConnections(filter);
    }

    private UsbCliqPdConnectionStore requireService()
    {
        // Reads the field once so a concurrent deinit cannot null it between the check and the
        // return.
        UsbCliqPdConnectionStore service = this.service;
        if (service == null)
        {
            throw new NotInitializedException("UsbCliqPdConnectionMana");
        }
        else
        {
            return service;
        }
    }
}
