package com.assaabloy.cliq.sdk.usb.pd.update;

import com.assaabloy.cliq.sdk.core.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

/**
 * An object containing information about an error that occurred while
 * performing an update operation.
 * <p>
 * The client can use {@link #getType()} to specifically find out which error
 * occurred.
 *
 */
public class UsbCliqPdUpdateError implements Serializable {
    private static final long serialVersionUID = -3620261416312455943L;

    public enum Type {
        /**
         * {@code USB_DISCONNECTED} means that the USB PD was disconnected from
         * the Android device.
         */
        USB_DISCONNECTED,
        /**
         * {@code USB_TIMEOUT} means that the USB PD didn't respond on a request
         * in the timeframe specified by the SDK.
         */
        USB_TIMEOUT,
        /**
         * {@code NO_KEY} means that a CLIQ Key was not detected.
         */
        NO_KEY,
        /**
         * A backend error occurred. Possible reasons are:
         * <ul>
         *   <li>a network error occurred
         *   <li>MKS is not supported in this version of SDK
         *   <li>backend server error
         * </ul>
         */
        SERVER,
        /**
         * The MKS is not licensed to be programmed by the Android application
         * using this SDK.
         */
        UNLICENSED_MKS,

        /**
         * {@code UNKNOWN} means that something went wrong but the SDK did not
         * have more information.
         */
        UNKNOWN
    }

    /**
     * Shared fallback for a failure that recorded no error. notifyFailure substitutes it so the
     * listener never receives null.
     */
    static final UsbCliqPdUpdateError UNKNOWN_ERROR = new UsbCliqPdUpdateError(Type.UNKNOWN);

    private final Type type;
    private final BackendError backendError;

    /**
     * Creates an instance with a type enum.
     *
     * @param type the enum describing the exception.
     */
    public UsbCliqPdUpdateError(Type type) {
        // Passing Type.SERVER here throws, because a server error needs a backend error. Use the
        // BackendError constructor for that case.
        this(type, null);
    }

    /**
     * Creates an instance with a backend error.
     *
     * @param backendError the backend error.
     */
    public UsbCliqPdUpdateError(BackendError backendError) {
        this(Type.SERVER, backendError);
    }

    /**
     * A SERVER error always carries a backend error. Other types built through the public type
     * constructor carry null.
     */
    private UsbCliqPdUpdateError(Type type, BackendError backendError) {
        if (type == Type.SERVER && backendError == null) {
            throw new IllegalArgumentException("Backend error must be provided for server error type");
        }

        this.type = type;
        this.backendError = backendError;
    }

    /**
     * Gets the backend error.
     *
     * @return the backend error.
     */
    public BackendError getBackendError() {
        return backendError;
    }

    /**
     * Gets the exceptions type enum.
     *
     * @return the type.
     * @see Type
     */
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals an instance of this
        // class.
        if (o == null || UsbCliqPdUpdateError.class != o.getClass()) return false;
        UsbCliqPdUpdateError that = (UsbCliqPdUpdateError) o;
        return type == that.type &&
                Objects.equals(backendError, that.backendError);
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals, so equal errors hash alike.
        return Objects.hash(type, backendError);
    }

    @Override
    public String toString() {
        return "UsbCliqPdUpdateError{" +
                "type=" + type +
                ", backendError=" + backendError +
                '}';
    }
}
