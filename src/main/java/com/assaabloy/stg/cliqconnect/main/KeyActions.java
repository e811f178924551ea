/*
 * Carries out user actions on a key by posting requests or dialog events on the event bus, or by
 * starting the PIN activities. Each public method takes an AbstractKeyContainer and branches on
 * its concrete type. Activation, PIN change and deactivation require a key status and a positive
 * answer from CliqKeyUtil; otherwise an error dialog asks the user to update the key. Dialogs are
 * identified by the key's MAC address string, or by the serial number for the USB case. A
 * confirmation dialog carries the request that is posted once the user confirms. Text comes from
 * ContextProvider, not from the stored context.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyFirmwareFileInfo;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.util.CliqKeyUtil;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.CliqTime;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.RequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestStartDeactivation;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestKeyUnpair;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestUpgradeBleFw;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.main.activation.PinActivationActivity;
import com.assaabloy.stg.cliqconnect.main.activation.PinChangeActivity;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.ForgotPinDialogEventFactory;

public class KeyActions
{
    private static final String TAG = KeyActions.class.getSimpleName();

    private final Logger logger = new Logger(this, TAG);

    /**
     * Used only to start activities. Because FLAG_ACTIVITY_NEW_TASK is set on those intents, a
     * non-activity context can start them too.
     */
    private final Context context;

    public KeyActions(Context context)
    {
        this.context = context;
    }

    public void upgradeBleFw(AbstractKeyContainer keyContainer)
    {
        logger.info(String.format("upgradeBleFw(keyContainer=[%s])", keyContainer));

        // For any other container type this method does nothing, not even logging.
        if (keyContainer instanceof BleKeyContainer)
        {
            BleKeyContainer bleKeyContainer = (BleKeyContainer)keyContainer;
            MacAddress macAddress = bleKeyContainer.getMacAddress();

            // In OAD mode the upgrade request is posted at once. In any other mode the user must
            // confirm first.
            if (bleKeyContainer.isOadMode())
            {
                EventBusProvider.post(new RequestUpgradeBleFw(macAddress));
            }
            else
            {
                // The title includes the firmware version from BleCliqKeyFirmwareFileInfo. The
                // subtext joins the two info parts with %n%n, which puts a blank line between
                // them.
                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(macAddress.toString())
                        .withText(getString(R.string.device_key_ble_firmware_upgrade_title,
                                BleCliqKeyFirmwareFileInfo.getVersion()))
                        .withSubText(String.format(
                                "%s%n%n%s",
                                getString(R.string.device_key_ble_firmware_upgrade_info_part_1),
                                getString(R.string.device_key_ble_firmware_upgrade_info_part_2)))
                        .buildConfirmation(
                                getString(R.string.action_continue),
                                new RequestUpgradeBleFw(macAddress)));
            }
        }
    }

    public void update(AbstractKeyContainer keyContainer)
    {
        logger.info(String.format("update(keyContainer=[%s])", keyContainer));

        // Works for every container type, because the key is identified by getId rather than by
        // MAC address.
        EventBusProvider.post(new RequestStartUpdate(keyContainer.getId()));
    }

    public void changePin(AbstractKeyContainer keyContainer)
    {
        logger.info(String.format("changePin(keyContainer=[%s])", keyContainer));

        if (keyContainer instanceof BleKeyContainer)
        {
            BleKeyContainer bleKeyContainer = (BleKeyContainer)keyContainer;
            CliqKey cliqKey = keyContainer.getCliqKey();
            // A missing CliqKey gives a null status, which fails the check below and leads to the
            // error dialog.
            KeyStatus keyStatus = cliqKey == null ? null : cliqKey.getKeyStatus();

            // The null check comes first, so the CliqKeyUtil check only runs for a key that has a
            // status.
            if (keyStatus != null && CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(cliqKey))
            {
                Intent launchIntent = new Intent(context, PinChangeActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("PinChangeActivity.EXTRA_KEY_MAC_ADDRESS",
                                bleKeyContainer.getMacAddress());
                context.startActivity(launchIntent);
            }
            else
            {
                logger.warning(String.format("Tried to change PIN for invalid BLE key %s.",
                        bleKeyContainer));

                // The error text is the failure message, a space and the update request, for
                // example "failure-text update-request".
                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(bleKeyContainer.getMacAddress().toString())
                        .withText(appendUpdateRequest(
                                getString(R.string.device_key_activation_pin_change_failed)))
                        .buildError());
            }
        }
        else
        {
            logger.warning(String.format("Tried to change PIN for non-BLE key %s.", keyContainer));
        }
    }

    public void activate(AbstractKeyContainer keyContainer)
    {
        logger.info(String.format("activate(keyContainer=[%s])", keyContainer));

        if (keyContainer instanceof BleKeyContainer)
        {
            BleKeyContainer bleKeyContainer = (BleKeyContainer)keyContainer;
            CliqKey cliqKey = keyContainer.getCliqKey();
            KeyStatus keyStatus = cliqKey == null ? null : cliqKey.getKeyStatus();

            if (keyStatus != null && CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(cliqKey))
            {
                // The key counts as activated only if its key time is valid and it is activated at
                // the current CliqTime.
                boolean isActivated =
                        keyStatus.isKeyTimeValid() && keyStatus.isActivated(CliqTime.getCurrentTimeInMillis());
                // Always equals isActivated, so an already activated key opens the activity with
                // EXTRA_IS_EXTENDING set to true.
                boolean isExtending =
                        !isActivated ? false : true;

                Intent launchIntent = new Intent(context, PinActivationActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("PinActivationActivity.EXTRA_KEY_MAC_ADDRESS",
                                bleKeyContainer.getMacAddress())
                        .putExtra("PinActivationActivity.EXTRA_IS_EXTENDING",
                                isExtending);
                context.startActivity(launchIntent);
            }
            else
            {
                logger.warning(String.format("Tried to activate invalid BLE key %s.",
                        bleKeyContainer));

                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(bleKeyContainer.getMacAddress().toString())
                        .withText(appendUpdateRequest(
                                getString(
                                        R.string.device_key_activation_failed)))
                        .buildError());
            }
        }
        else
        {
            logger.warning(String.format("Tried to activate non-BLE key %s.", keyContainer));
        }
    }

    public void deactivate(AbstractKeyContainer keyContainer)
    {
        logger.info(String.format("deactivate(keyContainer=[%s])", keyContainer));

        if (keyContainer instanceof BleKeyContainer)
        {
            BleKeyContainer bleKeyContainer = (BleKeyContainer)keyContainer;
            CliqKey cliqKey = keyContainer.getCliqKey();
            KeyStatus keyStatus = cliqKey == null ? null : cliqKey.getKeyStatus();

            if (keyStatus != null && CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(cliqKey))
            {
                // The progress dialog is posted under this key's ID first, then the deactivation
                // request is posted.
                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(bleKeyContainer.getMacAddress().toString())
                        .withText(String.format("%s...",
                                getString(R.string.generic_deactivating)))
                        .buildProgress());

                EventBusProvider.post(
                        new BleKeyRequestStartDeactivation(bleKeyContainer.getMacAddress()));
            }
            else
            {
                logger.warning(
                        String.format("Tried to deactivate invalid BLE key %s.", bleKeyContainer));

                EventBusProvider.post(new DialogEventBuilder()
                        .withKeyId(bleKeyContainer.getMacAddress().toString())
                        .withText(appendUpdateRequest(
                                getString(
                                        R.string.device_key_deactivation_failed)))
                        .buildError());
            }
        }
        else
        {
            logger.warning(String.format("Tried to deactivate non-BLE key %s.", keyContainer));
        }
    }

    public void forgotPin(AbstractKeyContainer key)
    {
        logger.info(String.format("forgotPin(key=[%s])", key));

        if (key instanceof BleKeyContainer)
        {
            // For a BLE key or a BlePd, the forgot-PIN dialog is identified by the MAC address
            // string.
            EventBusProvider.post(ForgotPinDialogEventFactory.create(((BleKeyContainer) key).getMacAddress().toString()));
        }
        else if (key instanceof BlePd)
        {
            EventBusProvider.post(ForgotPinDialogEventFactory.create(((BlePd) key).getMacAddress().toString()));
        }
        else // the last resort...
        {
            // Every remaining type is cast to UsbPd and identified by its serial number.
            EventBusProvider.post(ForgotPinDialogEventFactory.create(((UsbPd) key).getSerialNumber()));
        }
    }

    public void remove(AbstractKeyContainer key)
    {
        logger.info(String.format("remove(keyContainer=[%s])", key));
        if (key instanceof BleKeyContainer)
        {
            BleKeyContainer bleKeyContainer = (BleKeyContainer)key;
            MacAddress macAddress = bleKeyContainer.getMacAddress();

            // The subtext depends on the key's pairing mode. Confirming the dialog posts
            // RequestKeyUnpair for the same MAC address.
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                    .withSubText(getBleKeyRemovalSubText(bleKeyContainer.getPairingMode()))
                    .buildConfirmation(new RequestKeyUnpair(macAddress)));
        }
        else if (key instanceof BlePd)
        {
            MacAddress macAddress = ((BlePd)key).getMacAddress();
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                    .withSubText(getString(
                            R.string.device_programming_device_connection_info_peripheral_remove))
                    .buildConfirmation(new RequestBlePdRemoval(macAddress)));
        }
        else
        {
            // Any other type gets no dialog and is only reported as an assertion.
            logger.assertion(String.format("Unhandled key type: %s", key));
        }
    }

    private String getBleKeyRemovalSubText(BleCliqPairingMode pairingMode)
    {
        // NO_PAIRING selects the removal text, and every other pairing mode selects the unpair
        // text.
        return getString(pairingMode == BleCliqPairingMode.NO_PAIRING ?
                R.string.device_key_connection_info_peripheral_remove :
                R.string.device_key_connection_info_peripheral_unpair_initial);
    }

    private static String appendUpdateRequest(String text)
    {
        return String.format("%s %s", text, getString(R.string.device_key_update_request));
    }

    /**
     * Used when the string resource has format placeholders. A call with only a resource ID picks
     * the overload below, because Java prefers a fixed-arity match over varargs.
     */
    private static String getString(@StringRes int stringRes, Object... formatArgs)
    {
        return ContextProvider.getString(stringRes, formatArgs);
    }

    private static String getString(@StringRes int stringRes)
    {
        return ContextProvider.getString(stringRes);
    }

    static final class CallFromTestsOnly
    {
        private CallFromTestsOnly()
        {
        }

        static KeyActions getNewInstance(AppCompatActivity activity)
        {
            return new KeyActions(activity);
        }
    }
}
