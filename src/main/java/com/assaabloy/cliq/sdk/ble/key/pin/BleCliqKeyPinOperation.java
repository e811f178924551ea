/*
 * Base for PIN-based key operations. On start it builds a fresh helper, looks up the connection's
 * device and its kConnect AES key in the cache, and opens a CliqAsicSession from the key's
 * identity, the current time and that key. A missing device records NO_KEY and a missing key
 * records NO_K_CONNECT; either one fails the operation. Factory methods build the session steps,
 * which all share the one helper that exposes the session.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;

import java.util.Date;
import java.util.Objects;

abstract class BleCliqKeyPinOperation<T extends BleCliqKeyPinError> extends BleCliqKeyOperation {

    private final BleCliqKeyConnection connection;
    /**
     * Null until innerStart runs and replaced on every start, so steps built during an earlier
     * start keep the old helper.
     */
    private PinOperationHelper helper;
    /**
     * Stays null when start failed on a missing device or kConnect.
     */
    private CliqAsicSession session;

    BleCliqKeyPinOperation(Context context, BleCliqKeyConnection connection) {
        super(context, connection);
        this.connection = connection;
    }
    @Override
    protected void innerStart() {
        // The helper is created before the checks so their errors have somewhere to be stored.
        helper = new PinOperationHelper();
        CliqKey device = connection.getDevice();
        if (device == null) {
            helper.setError(new BleCliqKeyPinError(BleCliqKeyPinError.Type.NO_KEY));
            fail();
        } else {
            CliqAesKey kConnect = new KConnectStorage(CliqCache.getInstance()).get(device.getCliqIdentity());
            if (kConnect == null) {
                helper.setError(new BleCliqKeyPinError(BleCliqKeyPinError.Type.NO_K_CONNECT));
                fail();
            } else {
                session = new CliqAsicSession(device.getCliqIdentity(), new Date(), kConnect);
            }
        }
    }

    public abstract T getError();

    BleCliqKeyPinOperation<T>.PinOperationHelper getHelper() {
        return helper;
    }

    /**
     * Every step factory goes through this, so steps can only be built after innerStart.
     */
    BleCliqKeyPinOperation<T>.PinOperationHelper requireHelper() {
        if (helper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }
        return helper;
    }

    @Override
    protected void setErrorDisconnected() {
        requireHelper().setError(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_DISCONNECTED));
    }

    Step createDeactivateStep() {
        return new DeactivateStep(requireHelper());
    }

    Step createPinStep(PinCode pinCode) {
        return new ValidatePinStep(requireHelper(), pinCode);
    }

    Step createActivateStep() {
        return new BleCliqKeyActivateStep(requireHelper());
    }

    Step createSessionStartStep() {
        return new OpenSessionStep(requireHelper());
    }

    Step createInitializeStep() {
        return new InitializeBleSessionStep(requireHelper());
    }

    Step createAuthenticateStep() {
        return new AuthenticateSessionStep(requireHelper());
    }

    Step createCloseStep() {
        return new CloseBleSessionStep(requireHelper());
    }

    // Closes the session, then fails the operation.
    Step createCloseThenFailStep() {
        return createCloseStep().onSuccess(this::fail);
    }

    Step createPinChangeStep(PinCode newPinCode) {
        return new SetPinStep(requireHelper(), newPinCode);
    }

    class PinOperationHelper extends BleCliqKeyOperation.BaseHelper<BleCliqKeyPinError> {
        CliqAsicSession getSession() {
            // requireNonNull turns a missing session into a NullPointerException instead of
            // handing null to a step.
            return Objects.requireNonNull(session);
        }
    }
}
