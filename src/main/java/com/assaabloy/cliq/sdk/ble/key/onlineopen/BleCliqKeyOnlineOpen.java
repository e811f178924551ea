package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * API for handling Online Open operations, when performed via Bluetooth.
 * <p>
 * Call {@link #init(Context, GlobalListener)} to initialize Online Opening. You will then receive an
 * {@link GlobalListener#onOnlineOpenRequestReceived(BleCliqKeyConnection, Request)} callback each time a CLIQ Connect Key
 * (CCK) requests Online Opening. From this {@link Request} object, you will be
 * able to create an Online Open operation or ignore the request.
 */
public class BleCliqKeyOnlineOpen {
    /**
     * Set by init and never reset in this class, so isInitialized stays true once init has run.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Initialize Online Opening.
     * <p>
     * You will then receive an
     * {@link GlobalListener#onOnlineOpenRequestReceived(BleCliqKeyConnection, Request)} callback each time a CLIQ Connect Key
     * (CCK) requests Online Opening. From this {@link Request} object, you will be
     * able to create an Online Open operation or ignore the request.
     *
     * @param context The Android {@link Context}.
     * @param globalListener A {@link GlobalListener}.
     */
    public static void init(Context context, GlobalListener globalListener) {
        // The flag is set before registering, so it reads true even if registration throws. init
        // does not check the flag, and every call registers another receiver with its own
        // listener.
        initialized.set(true);
        new OnlineOpenMessageReceiver(context, BleCliqKeyConnectionManager.getInstance(), globalListener).register();
    }

    /**
     * @return true if {@link #init(Context, GlobalListener)} has been called, otherwise false
     */
    public static boolean isInitialized() {
        return initialized.get();
    }

    /**
     * Objects of this type are received when some CLIQ Connect Key requests Online Opening. Call either
     * {@link #ignore()} or one of the proceed methods to handle the request. The request can only be used once.
     */
    public interface Request {
        /**
         * Ignores the Online Open request.
         */
        void ignore();

        /**
         * Accepts the Online Open request.
         *
         * @return The {@link BleCliqKeyOnlineOpenOperation} that takes over the request.
         */
        BleCliqKeyOnlineOpenOperation proceed();

        /**
         * Accepts the Online Open request.
         *
         * @param remoteProgrammingUrl The URL to connect to make a remote programming connection.
         * @return The {@link BleCliqKeyOnlineOpenOperation} that takes over the request.
         */
        BleCliqKeyOnlineOpenOperation proceed(String remoteProgrammingUrl);
    }

    /**
     * Implement this listener to receive all Online Open requests and the callbacks of the operations created
     * from them.
     * <p>
     * Registered in {@link #init(Context, GlobalListener)}.
     */
    public interface GlobalListener extends BleCliqKeyOnlineOpenOperation.Listener {
        /**
         * When this callback is called you should call either {@link Request#ignore()} or one of the proceed
         * methods, and not both.
         *
         * @param connection A {@link BleCliqKeyConnection} with the CCK that requested Online Opening.
         * @param request A {@link Request}.
         */
        void onOnlineOpenRequestReceived(BleCliqKeyConnection connection, Request request);
    }
}
