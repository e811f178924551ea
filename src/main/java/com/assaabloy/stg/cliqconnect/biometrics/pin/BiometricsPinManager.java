package com.assaabloy.stg.cliqconnect.biometrics.pin;

import androidx.fragment.app.FragmentActivity;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsCancellationSignal;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsDataManager;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsFailedException;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsNotPossibleException;

import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;

/**
 * Singleton that stores one biometrics-protected PIN per MAC address, under data keys of the form
 * "pin_code/<mac>".
 */
public class BiometricsPinManager {

    public static final String TAG = "BiometricsPinManager";
    private static final String DATA_KEY_PREFIX = "pin_code";

    /**
     * Created lazily under the lock of getInstance. Cleared only through CallFromTestsOnly.
     */
    private static BiometricsPinManager instance;

    private final Logger logger = new Logger(this, TAG);
    private final BiometricsDataManager biometricsDataManager;

    private BiometricsPinManager() {
        // Bound once to the data manager singleton, so a reset of that singleton is not seen here.
        biometricsDataManager = BiometricsDataManager.getInstance();
    }

    /**
     * Get BiometricsPinManager singleton instance.
     *
     * @return BiometricsPinManager instance
     */
    public static synchronized BiometricsPinManager getInstance() {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new BiometricsPinManager();
        }
        return instance;
    }

    /**
     * Store specified PIN code associated with specified Mac Address.
     *
     * @param macAddress The mac address associated with the PIN code
     * @param pinCode    The PIN code to store
     * @throws BiometricsFailedException Thrown on PIN code storage failure
     */
    public void storePin(String macAddress, PinCode pinCode) throws BiometricsFailedException {
        // Only the MAC address is logged, never the PIN.
        logger.debug(String.format("storePin(macAddress=[%s])", macAddress));

        // macAddress is used as given. A null one becomes the key "pin_code/null", because
        // String.format renders null as "null".
        biometricsDataManager.storeData(macAddressToDataKey(macAddress),
                PinCodeBiometricsDataConverter.toBiometricsData(pinCode));
    }

    /**
     * Retrieves PIN code associated with specified Mac Address with fingerprint authentication as protection.
     *
     * @param title      The title shown in the biometrics prompt
     * @param context    The context used to set up a dialog fragment for biometrics
     * @param executor   Executor for executing callback code in
     * @param macAddress Mac Address associated with the PIN code
     * @param callback   Callback to execute on retrieval data completion
     * @throws BiometricsFailedException      Thrown on failure
     * @throws BiometricsNotPossibleException Thrown if biometrics cannot be used on the device
     * @return Cancellation signal providing the ability to cancel the operation
     */
    public BiometricsCancellationSignal retrievePin(final String title,
                                                    final FragmentActivity context,
                                                    final Executor executor,
                                                    String macAddress,
                                                    BiometricsPinRetrievalCallback callback) throws BiometricsFailedException, BiometricsNotPossibleException {
        logger.debug(String.format("retrievePin(macAddress=[%s], callback=[%s])", macAddress, callback));

        // The adapter turns stored data back into a PinCode. The returned signal lets the caller
        // cancel the prompt.
        return biometricsDataManager.retrieveData(title,
                context,
                executor,
                macAddressToDataKey(macAddress),
                new BiometricsDataRetrievalCallbackAdapter(callback));
    }

    /**
     * Delete PIN code associated with specified Mac Address, if any.
     *
     * @param macAddress Mac Address associated with the PIN code
     */
    public void removePin(String macAddress) {
        logger.debug(String.format("removePin(macAddress=[%s])", macAddress));

        // Throws NullPointerException for null and IllegalArgumentException for an empty or
        // whitespace-only address, before anything is removed.
        Validate.notBlank(macAddress);
        biometricsDataManager.removeData(macAddressToDataKey(macAddress));
    }

    /**
     * Construct the data key that will be used to store the data from the provided mac address.
     *
     * @param macAddress Mac Address
     * @return Data key
     */
    private static String macAddressToDataKey(String macAddress) {
        // Example: "AA:BB:CC:DD:EE:FF" gives "pin_code/AA:BB:CC:DD:EE:FF". Keys match only on the
        // exact string, so letter case matters.
        return String.format("%s/%s", DATA_KEY_PREFIX, macAddress);
    }

    /**
     * Inner class to force a call to the private constructor from tests, in order to not bring down the Jacoco code coverage.
     */
    /* default */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
            // not to be instantiated
        }

        static void resetInstance() {
            // The next getInstance builds a fresh instance.
            instance = null;
        }
    }
}
