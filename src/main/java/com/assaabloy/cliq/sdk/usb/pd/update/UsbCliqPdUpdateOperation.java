/*
 * Drives a key update through a USB programming device as a fixed chain of four steps: licence
 * check, backend discovery, remote programming, then a status read that refreshes the stored PD.
 * innerStart builds the shared OperationHelper, which holds the package name, backend connection
 * and optional source id. Each step runs only on the previous one's success, and the final result
 * goes to succeed or fail. notifySuccess and notifyFailure post the outcome to the listener and
 * record a tracker event. The helper exists only after innerStart, so any call reaching
 * requireHelper before that throws.
 */
package com.assaabloy.cliq.sdk.usb.pd.update;

import android.content.Context;

import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnection;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnectionFactory;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPd;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnection;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdOperation;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public class UsbCliqPdUpdateOperation extends UsbCliqPdOperation {

    public interface Listener {

        /**
         * Called when key updater successfully updated a CLIQ Key using a USB
         * PD.
         *
         * @param usbPd the USB PD
         */
        void onUpdateSuccess(UsbCliqPdConnection usbPd);

        /**
         * Called when key updater encountered an error while updating a CLIQ
         * Key using a USB PD.
         *
         * @param usbPd the USB PD
         * @param error a wrapper for the error
         */
        void onUpdateFailure(UsbCliqPdConnection usbPd, UsbCliqPdUpdateError error);

    }

    private final Context context;
    private final Listener listener;
    private final Logger logger = new Logger(this, "UsbCliqPdUpdateOperatio");
    // can be null
    private final String sourceId;

    /**
     * Null until innerStart runs; requireHelper guards every read.
     */
    private UsbCliqPdUpdateOperation.OperationHelper helper;

    public UsbCliqPdUpdateOperation(Context context, UsbCliqPdConnection usbPdConnection, Listener listener) {
        super(usbPdConnection);
        this.context = context;
        this.sourceId = null;
        this.listener = listener;
    }

    public UsbCliqPdUpdateOperation(Context context, UsbCliqPdConnection usbPdConnection, String sourceId, Listener listener) {
        super(usbPdConnection);
        this.context = context;
        this.sourceId = sourceId;
        this.listener = listener;
    }

    private static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    @Override
    protected void innerStart() {
        logger.info("Starting update in USB PD...");

        // The application context's package name feeds the licence check, and the backend
        // connection is created fresh for each start.
        helper = new UsbCliqPdUpdateOperation.OperationHelper(context.getApplicationContext().getPackageName(), RpConnectionFactory.create(context));

        // Nested onSuccess calls fix the order: licence, discovery, programming, read status; any
        // step's failure skips the rest and reaches fail.
        createLicenseStep()
                .onSuccess(createDiscoveryStep()
                        .onSuccess(createProgrammingStep()
                                .onSuccess(createReadStatusStep())))
                .runAll(this::succeed, this::fail);
    }

    @Override
    protected void notifyFailure(UsbCliqPdConnection usbPd) {
        // Falls back to UNKNOWN_ERROR when no step recorded an error, so the listener never
        // receives a null error.
        UsbCliqPdUpdateError error = firstNonNull(getError(), UsbCliqPdUpdateError.UNKNOWN_ERROR);
        postToListenerHandler(() -> dispatchFailure(usbPd, error));
        UsbCliqPd pd = usbPd.getDevice();

        if (pd == null) {
            logger.warning("Could not track event as device is null.");
        } else {
            // The tracked endpoint is the source id when one was given, else the server URL of the
            // backend connection, matching how each step routes its requests.
            boolean source = sourceId != null;
            Tracker.trackUsbPdKeyUpdateFailure(
                    pd,
                    source,
                    source ? sourceId : helper.getServerUrl(),
                    error,
                    getDurationMs());
        }
    }

    @Override
    protected void notifySuccess(UsbCliqPdConnection usbPd) {

        postToListenerHandler(() -> dispatchSuccess(usbPd));

        UsbCliqPd pd = usbPd.getDevice();

        if (pd == null) {
            logger.warning("Could not track event as device is null.");
        } else {
            boolean source = sourceId != null;
            Tracker.trackUsbPdKeyUpdateSuccess(
                    pd,
                    source,
                    source ? sourceId : helper.getServerUrl(),
                    getDurationMs());
        }
    }

    @Override
    protected void setErrorDisconnected() {
        // A disconnect is recorded as the helper's error, so notifyFailure reports
        // USB_DISCONNECTED.
        requireHelper().setError(new UsbCliqPdUpdateError(UsbCliqPdUpdateError.Type.USB_DISCONNECTED));
    }

    private Step createLicenseStep() {
        return new LicenseStep(requireHelper());
    }

    private Step createDiscoveryStep() {
        return new DiscoveryStep(requireHelper());
    }

    private Step createProgrammingStep() {
        return new ProgrammingStep(requireHelper());
    }

    private Step createReadStatusStep() {
        // Each read-status step gets its own TimeUtil, passed on to the status parser.
        return new ReadStatusStep(new TimeUtil(), requireHelper());
    }

    public UsbCliqPdUpdateError getError() {
        return requireHelper().getError();
    }

    private UsbCliqPdUpdateOperation.OperationHelper requireHelper() {
        if (helper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }

        return helper;
    }

    private void dispatchSuccess(UsbCliqPdConnection usbPd) {
        listener.onUpdateSuccess(usbPd);
    }

    private void dispatchFailure(UsbCliqPdConnection usbPd, UsbCliqPdUpdateError error) {
        listener.onUpdateFailure(usbPd, error);
    }

    class OperationHelper extends BaseHelper<UsbCliqPdUpdateError> {

        private final String packageName;
        private final RpConnection connection;

        OperationHelper(String packageName, RpConnection connection) {
            this.connection = connection;
            this.packageName = packageName;
        }

        private String getServerUrl() {
            return getConnection().getUrl();
        }

        String getPackageName() {
            return packageName;
        }

        /**
         * The source id is read from the enclosing operation, so every step sees the value given
         * to the constructor.
         */
        String getSourceId() {
            return sourceId;
        }

        RpConnection getConnection() {
            return connection;
        }
    }
}
