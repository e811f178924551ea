/*
 * Turns the state of a key container into key UI: a status line on a TextView, the main action
 * button, the secondary and quick action menu items, and dispatch of action menu clicks. Each
 * public setup method checks the runtime type (BleKeyContainer, BlePd or UsbPd) and hands off to a
 * private overload of the same name; an unknown type is only reported through logger.assertion. A
 * lazily created singleton holds one KeyActions built from the application context, and both the
 * button lambdas and onActionsMenuItemClick route user actions to it. Strings, colors and
 * drawables are resolved through the application context by the small helpers near the end.
 * CallFromTestsOnly lets tests build instances with their own KeyActions and replace or clear the
 * singleton.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyFirmwareFileInfo;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqKeyException;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.util.CliqKeyUtil;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.CliqTime;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;

/**
 * Helper class to manage the common aspects of the Key UI.
 *
 * Behaviors differ depending on the type ({@link AbstractKeyContainer}) of
 * key that is created and setup, for example differences depending on if it is
 * a BLE or PD key, or an activatable key or not.
 */
public class KeyUiUtil
{
    /**
     * Used with the static Logger.verbose calls, because the static overloads cannot reach the
     * instance logger.
     */
    private static final String TAG = "KeyUiUtil";
    
    /**
     * The singleton outlives screens; what it keeps is the KeyActions built in the no-argument
     * constructor from the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static KeyUiUtil instance;
    
    private final Logger logger = new Logger(this, TAG);
    /**
     * Shared target of every main-button lambda and every menu click handled in
     * onActionsMenuItemClick.
     */
    private final KeyActions keyActions;
    
    
    /**
     * Lets a KeyActions be injected; CallFromTestsOnly.getNewInstance uses this path.
     */
    private KeyUiUtil(KeyActions keyActions) {
        this.keyActions = keyActions;
    }
    
    /**
     * Reads the application context from ContextProvider when the first instance is created, not
     * when the class loads.
     */
    private KeyUiUtil() {
        this(new KeyActions(ContextProvider.getApplicationContext()));
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance. A value placed by
     * CallFromTestsOnly.setInstance is returned as is.
     */
    public static synchronized KeyUiUtil getInstance() {
        if (instance == null) {
            instance = new KeyUiUtil();
        }
        return instance;
    }
    
    /**
     * Only BLE key containers have a status line; BlePd, UsbPd and a null key (instanceof is false
     * for null) all hide the view.
     */
    public void setupKeyStatusText(TextView statusTextView, AbstractKeyContainer key)
    {
        logger.verbose(String.format("setupKeyStatusText(statusTextView=[hidden], key=[%s])", key));
        
        if (key instanceof BleKeyContainer) {
            setupKeyStatusText(statusTextView, (BleKeyContainer) key);
        } else {
            // Key type does not support status, hide the text view
            statusTextView.setVisibility(View.GONE);
        }
    }
    
    /**
     * The checks form a priority chain and the first match decides text and color. For example, a
     * key that is both PIN blocked and past its validity shows only the locked text. An empty
     * result hides the view.
     */
    private void setupKeyStatusText(TextView statusTextView, BleKeyContainer key)
    {
        logger.verbose(String.format("setupKeyStatusText(statusTextView=[hidden], key=[%s])", key));
        
        CliqKey cliqKey = key.getCliqKey();
        // keyStatus is null either when there is no CliqKey or when the key has no status.
        KeyStatus keyStatus = cliqKey == null ? null : cliqKey.getKeyStatus();
        // One timestamp is read and reused so that every time-based check in the chain judges the
        // same instant.
        long currentTimeInMillis = CliqTime.getCurrentTimeInMillis();
        
        String text;
        int textColor;
        
        if (cliqKey == null) {
            // No key available, log a warning
            logger.warning("CLIQ key was null for " + key);
            text = "";
            textColor = getColor(R.color.assa_abloy_blue_90);
        } else if (keyStatus == null) {
            // No status: the view is hidden, but the warning color is still applied to it.
            text = "";
            textColor = getColor(R.color.assa_abloy_warning);
        } else if (keyStatus.isPinBlocked()) {
            // Check pin blocked before anything else since other states could go here
            text = getString(R.string.device_key_activation_locked);
            textColor = getColor(R.color.assa_abloy_warning);
        } else if (CliqKeyUtil.isUpdateRequiredRequireKeyStatus(cliqKey, currentTimeInMillis)) {
            // Check update required directly, no other important status is relevant
            if (keyStatus.isUsingPinActivation() && !keyStatus.isPinSet()) {
                text = String.format("%s %s",
                    getString(R.string.notification_keys_pin_not_set),
                    getString(R.string.device_key_update_required));
            } else if (!keyStatus.isKeyTimeValid()) {
                text = String.format("%s %s",
                    getString(R.string.device_key_validity_invalid_state),
                    getString(R.string.device_key_update_required));
            } else {
                text = getString(R.string.device_key_update_required);
            }
            textColor = getColor(R.color.assa_abloy_warning);
        } else if (keyStatus.isValidityExpired(currentTimeInMillis)) {
            text = getString(R.string.device_key_validity_expired);
            textColor = getColor(R.color.assa_abloy_error_90);
        } else if (!keyStatus.isValidityStarted(currentTimeInMillis)) {
            text = getString(R.string.device_key_validity_not_started);
            textColor = getColor(R.color.assa_abloy_blue_90);
        } else if (keyStatus.isPinTemporary()) {
            text = getString(R.string.device_key_activation_pin_temporary);
            textColor = getColor(R.color.assa_abloy_warning);
        } else if (keyStatus.isUsingPinActivation() && !keyStatus.isActivated(currentTimeInMillis)) {
            text = getString(R.string.device_key_activation_required);
            textColor = getColor(R.color.assa_abloy_warning);
        } else {
            text = "";
            textColor = getColor(R.color.assa_abloy_blue_90);
        }
        
        // Set text and visibility
        if ("".equals(text)) {
            statusTextView.setVisibility(View.GONE);
        } else {
            statusTextView.setText(text);
            statusTextView.setVisibility(View.VISIBLE);
        }
        
        // The color is set in every case, including when the view is hidden.
        statusTextView.setTextColor(textColor);
    }
    
    /**
     * For an unknown key type the button is left exactly as it was; only an assertion is logged.
     */
    public void setupMainAction(UpdateButton mainActionButton, AbstractKeyContainer key)
    {
        logger.verbose(String.format("setupMainAction(mainActionButton=[%s], key=[%s])", mainActionButton, key));
        
        if (key instanceof BleKeyContainer) {
            setupMainAction(mainActionButton, (BleKeyContainer) key);
        } else if (key instanceof BlePd) {
            setupMainAction(mainActionButton, (BlePd) key);
        } else if (key instanceof UsbPd) {
            setupMainAction(mainActionButton, (UsbPd) key);
        } else {
            logger.assertion(String.format("Unknown key type: %s", key));
        }
    }
    
    /**
     * In OAD mode the only action offered is the BLE firmware upgrade, and the CliqKey is not
     * consulted. Otherwise the order is update required, then temporary PIN (change PIN), then not
     * activated (activate), then the default update styled as secondary.
     */
    private void setupMainAction(UpdateButton mainActionButton, BleKeyContainer key)
    {
        long currentTimeInMillis = CliqTime.getCurrentTimeInMillis();
        try {
            if (key.isOadMode()) {
                mainActionButton.setIcon(R.drawable.ic_aa_key_update);
                setMainActionButtonBleFwUpgradeRequired(mainActionButton, key);
                mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
            } else {
                CliqKey cliqKey = key.getCliqKey();
                // Uses isUpdateRequired here, while the status text uses
                // isUpdateRequiredRequireKeyStatus.
                if (CliqKeyUtil.isUpdateRequired(cliqKey, currentTimeInMillis)) {
                    mainActionButton.setIcon(R.drawable.ic_aa_key_update);
                    setMainActionButtonUpdateRequired(mainActionButton, key);
                    mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
                } else if (cliqKey.isUsingPinActivation() && cliqKey.isPinTemporary()) {
                    mainActionButton.setIcon(R.drawable.ic_aa_key_activate);
                    setMainActionButtonNewPinRequired(mainActionButton, key);
                    mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
                } else if (cliqKey.isUsingPinActivation() && !cliqKey.isActivated(currentTimeInMillis)) {
                    mainActionButton.setIcon(R.drawable.ic_aa_key_activate);
                    setMainActionButtonActivationRequired(mainActionButton, key);
                    mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
                } else {
                    mainActionButton.setIcon(R.drawable.ic_aa_key_update);
                    setMainActionButtonNothingRequired(mainActionButton, key);
                    mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
                }
            }
        } catch (CliqKeyException e) {
            // Fallback when a key check throws CliqKeyException. No icon is set here, so the
            // button keeps whatever icon it had before.
            setMainActionButtonNothingRequired(mainActionButton, key);
            mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
        }
        
        // Runs on every path, the exception fallback included. The button always ends up enabled
        // with its icon animation stopped.
        mainActionButton.enable();
        mainActionButton.stopIconAnimator();
    }
    
    /**
     * USB PD keys always get the plain update action with the secondary background.
     */
    private void setupMainAction(UpdateButton mainActionButton, UsbPd key)
    {
        mainActionButton.setIcon(R.drawable.ic_aa_key_update);
        setMainActionButtonNothingRequired(mainActionButton, key);
        mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
        
        mainActionButton.enable();
        mainActionButton.stopIconAnimator();
    }
    
    /**
     * BLE PD keys are handled the same way as USB PD keys: the plain update action only.
     */
    private void setupMainAction(UpdateButton mainActionButton, BlePd key)
    {
        mainActionButton.setIcon(R.drawable.ic_aa_key_update);
        setMainActionButtonNothingRequired(mainActionButton, key);
        mainActionButton.setIconAndTextColor(getColor(R.color.assa_abloy_contrast_05));
        
        mainActionButton.enable();
        mainActionButton.stopIconAnimator();
    }
    
    /**
     * The lambda captures this key. Calling setAction again replaces the action, so the button
     * acts on the key from its latest setup.
     */
    private void setMainActionButtonBleFwUpgradeRequired(UpdateButton mainActionButton, AbstractKeyContainer key) {
        mainActionButton.setText(getString(R.string.action_ble_firmware_upgrade));
        // The primary background marks a required action. Only the nothing-required variant uses
        // the secondary one.
        mainActionButton.setBackground(requireDrawable(R.drawable.btn_primary));
        mainActionButton.setAction(() -> keyActions.upgradeBleFw(key));
    }
    
    private void setMainActionButtonUpdateRequired(UpdateButton mainActionButton, AbstractKeyContainer key) {
        mainActionButton.setText(getString(R.string.action_update));
        mainActionButton.setBackground(requireDrawable(R.drawable.btn_primary));
        mainActionButton.setAction(() -> keyActions.update(key));
    }
    
    private void setMainActionButtonNewPinRequired(UpdateButton mainActionButton, AbstractKeyContainer key) {
        mainActionButton.setText(getString(R.string.device_key_activation_pin_change_action));
        mainActionButton.setBackground(requireDrawable(R.drawable.btn_primary));
        mainActionButton.setAction(() -> keyActions.changePin(key));
    }
    
    private void setMainActionButtonActivationRequired(UpdateButton mainActionButton, AbstractKeyContainer key) {
        mainActionButton.setText(getString(R.string.action_activate));
        mainActionButton.setBackground(requireDrawable(R.drawable.btn_primary));
        mainActionButton.setAction(() -> keyActions.activate(key));
    }
    
    /**
     * Runs the same update action as the update-required variant; only the background differs.
     */
    private void setMainActionButtonNothingRequired(UpdateButton mainActionButton, AbstractKeyContainer key) {
        mainActionButton.setText(getString(R.string.action_update));
        mainActionButton.setBackground(requireDrawable(R.drawable.btn_secondary));
        mainActionButton.setAction(() -> keyActions.update(key));
    }
    
    /**
     * Show or hide the key actions on a menu
     *
     * @param itemHolder Menu action items holder from another menu
     * @param key Key to check for and execute actions on.
     * @return {@code true} if an actions menu should be shown.
     */
    public boolean setupSecondaryActionsMenu(MenuActionsItemHolder itemHolder, AbstractKeyContainer key)
    {
        // Returns the overload's result, or false for an unknown type.
        Logger.verbose(TAG, String.format("setupSecondaryActionsMenu(itemHolder=[%s], key=[%s])", itemHolder, key));
        
        boolean anyItemVisible;
        
        if (key instanceof BleKeyContainer) {
            anyItemVisible = setupSecondaryActionsMenu(itemHolder, (BleKeyContainer) key);
        } else if (key instanceof BlePd) {
            anyItemVisible = setupSecondaryActionsMenu(itemHolder, (BlePd) key);
        } else if (key instanceof UsbPd) {
            anyItemVisible = setupSecondaryActionsMenu(itemHolder, (UsbPd) key);
        } else {
            anyItemVisible = false;
            logger.assertion(String.format("Unknown key type: %s", key));
        }
        
        return anyItemVisible;
    }
    
    /**
     * Always returns true, so BLE keys always get an actions menu. Without a CliqKey only remove
     * is shown. With no status, update and remove are shown. With a status, the PIN items depend
     * on PIN activation and key time validity.
     */
    private static boolean setupSecondaryActionsMenu(MenuActionsItemHolder itemHolder, BleKeyContainer key)
    {
        Logger.verbose(TAG, String.format("setupSecondaryActionsMenu(itemHolder=[%s], key=[%s])", itemHolder, key));
        
        CliqKey cliqKey = key.getCliqKey();
        KeyStatus keyStatus = cliqKey == null ? null : cliqKey.getKeyStatus();
        // An unidentified key keeps its items visible but disabled, except forgot PIN and remove.
        boolean usable = key.isIdentified();
        
        if (cliqKey == null) {
            itemHolder.update.setVisible(false);
            itemHolder.activate.setVisible(false);
            itemHolder.deactivate.setVisible(false);
            itemHolder.changePin.setVisible(false);
            itemHolder.forgotPin.setVisible(false);
            itemHolder.upgradeBleFw.setVisible(false);
            itemHolder.remove.setVisible(true);
        } else if (keyStatus == null) {
            itemHolder.update.setVisible(true);
            itemHolder.update.setEnabled(usable);
            itemHolder.activate.setVisible(false);
            itemHolder.deactivate.setVisible(false);
            itemHolder.changePin.setVisible(false);
            itemHolder.forgotPin.setVisible(false);
            itemHolder.upgradeBleFw.setVisible(false);
            itemHolder.remove.setVisible(true);
        } else {
            if (keyStatus.isKeyTimeValid() && keyStatus.isUsingPinActivation()) {
                // An activated key shows the activate item as extend activation.
                boolean isActivated = keyStatus.isActivated(CliqTime.getCurrentTimeInMillis());
                itemHolder.activate.setTitle(isActivated ? R.string.action_extend_activation : R.string.action_activate);
                itemHolder.changePin.setVisible(true);
                boolean anyActivationPossible = CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(cliqKey);
                itemHolder.changePin.setEnabled(usable && anyActivationPossible);
                itemHolder.activate.setVisible(true);
                // Activate is disabled while the PIN is temporary, so change PIN stays the
                // available PIN step. Deactivate additionally needs the key to be activated now.
                itemHolder.activate.setEnabled(usable && anyActivationPossible && !keyStatus.isPinTemporary());
                itemHolder.deactivate.setVisible(true);
                itemHolder.deactivate.setEnabled(usable && anyActivationPossible && keyStatus.isActivated(CliqTime.getCurrentTimeInMillis()));
                itemHolder.forgotPin.setVisible(true);
                // Forgot PIN ignores identification. For example, an unidentified key where
                // activation is possible has forgot PIN enabled while change PIN, activate and
                // deactivate are disabled.
                itemHolder.forgotPin.setEnabled(anyActivationPossible);
            } else if (keyStatus.isUsingPinActivation()) {
                itemHolder.activate.setTitle(R.string.action_activate);
                itemHolder.changePin.setVisible(true);
                itemHolder.changePin.setEnabled(false);
                itemHolder.activate.setVisible(true);
                itemHolder.activate.setEnabled(false);
                itemHolder.deactivate.setVisible(true);
                itemHolder.deactivate.setEnabled(false);
                itemHolder.forgotPin.setVisible(true);
                itemHolder.forgotPin.setEnabled(false);
            } else {
                itemHolder.changePin.setVisible(false);
                itemHolder.activate.setVisible(false);
                itemHolder.deactivate.setVisible(false);
                itemHolder.forgotPin.setVisible(false);
            }
            itemHolder.update.setVisible(true);
            itemHolder.update.setEnabled(usable);
            // Depends on isBleFwUpgradeAvailable, which also requires the key to be identified.
            itemHolder.upgradeBleFw.setVisible(isBleFwUpgradeAvailable(key));
            itemHolder.remove.setVisible(true);
            itemHolder.remove.setEnabled(true);
        }
        
        return true;
    }
    
    /**
     * BLE PD devices offer update (enabled only when identified) and remove. PIN and firmware
     * items are hidden.
     */
    private static boolean setupSecondaryActionsMenu(MenuActionsItemHolder itemHolder, BlePd key)
    {
        Logger.verbose(TAG, String.format("setupSecondaryActionsMenu(itemHolder=[%s], pd=[%s])", itemHolder, key));
        
        itemHolder.update.setVisible(true);
        itemHolder.update.setEnabled(key.isIdentified());
        itemHolder.changePin.setVisible(false);
        itemHolder.activate.setVisible(false);
        itemHolder.deactivate.setVisible(false);
        itemHolder.forgotPin.setVisible(false);
        itemHolder.upgradeBleFw.setVisible(false);
        itemHolder.remove.setVisible(true);
        
        return true;
    }
    
    /**
     * USB PD devices offer only update. Remove is hidden as well.
     */
    private static boolean setupSecondaryActionsMenu(MenuActionsItemHolder itemHolder, UsbPd key)
    {
        Logger.verbose(TAG, String.format("setupSecondaryActionsMenu(itemHolder=[%s], pd=[%s])", itemHolder, key));
        
        boolean usable = key.isIdentified();
        
        itemHolder.update.setVisible(true);
        itemHolder.update.setEnabled(usable);
        itemHolder.changePin.setVisible(false);
        itemHolder.activate.setVisible(false);
        itemHolder.deactivate.setVisible(false);
        itemHolder.forgotPin.setVisible(false);
        itemHolder.upgradeBleFw.setVisible(false);
        itemHolder.remove.setVisible(false);
        
        return true;
    }
    
    /**
     * Show or hide the key actions in quick access buttons
     *
     * @param itemHolder Menu action items holder for quick access buttons
     * @param key Key to check for and execute actions on.
     * @return {@code true} if any actions is available for the key.
     */
    public boolean setupQuickActionsMenu(MenuActionsItemHolder itemHolder, AbstractKeyContainer key)
    {
        Logger.verbose(TAG, String.format("setupQuickActionsMenu(itemHolder=[%s], key=[%s])", itemHolder, key));
        
        boolean anyItemVisible;
        
        if (key instanceof BleKeyContainer) {
            anyItemVisible = setupQuickActionsMenu(itemHolder, (BleKeyContainer) key);
        } else if (key instanceof BlePd) {
            anyItemVisible = setupQuickActionsMenu(itemHolder, (BlePd) key);
        } else if (key instanceof UsbPd) {
            anyItemVisible = setupQuickActionsMenu(itemHolder, (UsbPd) key);
        } else {
            anyItemVisible = false;
            logger.assertion(String.format("Unknown key type: %s", key));
        }
        
        return anyItemVisible;
    }
    
    /**
     * Returns whether any quick action is visible. With no CliqKey, everything is hidden and the
     * method returns false at once, skipping the firmware check. Change PIN, forgot PIN and remove
     * are never quick actions.
     */
    private static boolean setupQuickActionsMenu(MenuActionsItemHolder itemHolder, BleKeyContainer key)
    {
        Logger.verbose(TAG, String.format("setupQuickActionsMenu(itemHolder=[%s], key=[%s])", itemHolder, key));
        
        boolean anyItemVisible;
        CliqKey cliqKey = key.getCliqKey();
        
        if (cliqKey == null) {
            itemHolder.update.setVisible(false);
            itemHolder.changePin.setVisible(false);
            itemHolder.activate.setVisible(false);
            itemHolder.deactivate.setVisible(false);
            itemHolder.upgradeBleFw.setVisible(false);
            itemHolder.forgotPin.setVisible(false);
            itemHolder.remove.setVisible(false);
            return false;
        } else {
            KeyStatus keyStatus = cliqKey.getKeyStatus();
            
            // No status means no key quick actions, but the firmware upgrade below can still make
            // the result true.
            if (keyStatus == null) {
                itemHolder.update.setVisible(false);
                itemHolder.changePin.setVisible(false);
                itemHolder.activate.setVisible(false);
                itemHolder.deactivate.setVisible(false);
                anyItemVisible = false;
            } else if (keyStatus.isKeyTimeValid() && keyStatus.isUsingPinActivation()) {
                boolean isActivated = keyStatus.isActivated(CliqTime.getCurrentTimeInMillis());
                itemHolder.update.setVisible(true);
                boolean usable = key.isIdentified();
                itemHolder.update.setEnabled(usable);
                itemHolder.changePin.setVisible(false);
                itemHolder.activate.setTitle(isActivated ? R.string.action_extend_activation : R.string.action_activate);
                itemHolder.activate.setVisible(true);
                boolean anyActivationPossible = CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(cliqKey);
                itemHolder.activate.setEnabled(usable && anyActivationPossible && !keyStatus.isPinTemporary());
                itemHolder.deactivate.setVisible(true);
                itemHolder.deactivate.setEnabled(usable && anyActivationPossible && isActivated);
                anyItemVisible = true;
            } else if (!keyStatus.isKeyTimeValid() || keyStatus.isUsingPinActivation()) {
                itemHolder.update.setVisible(true);
                itemHolder.changePin.setVisible(false);
                itemHolder.activate.setVisible(keyStatus.isUsingPinActivation());
                itemHolder.deactivate.setVisible(keyStatus.isUsingPinActivation());
                itemHolder.update.setEnabled(key.isIdentified());
                itemHolder.activate.setTitle(R.string.action_activate);
                itemHolder.activate.setEnabled(false);
                itemHolder.deactivate.setEnabled(false);
                anyItemVisible = true;
            } else {
                itemHolder.update.setVisible(false);
                itemHolder.changePin.setVisible(false);
                itemHolder.activate.setVisible(false);
                itemHolder.deactivate.setVisible(false);
                anyItemVisible = false;
            }
        }
        
        boolean isBleFwUpgradeAvailable = isBleFwUpgradeAvailable(key);
        itemHolder.upgradeBleFw.setVisible(isBleFwUpgradeAvailable);
        // Both operands are already computed, so the non-short-circuit OR behaves like a logical
        // OR; false combined with an available upgrade gives true.
        anyItemVisible = anyItemVisible | isBleFwUpgradeAvailable;
        itemHolder.forgotPin.setVisible(false);
        itemHolder.remove.setVisible(false);
        
        return anyItemVisible;
    }
    
    /**
     * PD devices have no quick actions; the holder's items are not touched.
     */
    private static boolean setupQuickActionsMenu(MenuActionsItemHolder itemHolder, BlePd key)
    {
        Logger.verbose(TAG, String.format("setupQuickActionsMenu(itemHolder=[%s], pd=[%s])", itemHolder, key));
        
        return false;
    }
    
    /**
     * Same as the BLE PD case: returns false and leaves the items unchanged.
     */
    private static boolean setupQuickActionsMenu(MenuActionsItemHolder itemHolder, UsbPd key)
    {
        Logger.verbose(TAG, String.format("setupQuickActionsMenu(itemHolder=[%s], pd=[%s])", itemHolder, key));
        
        return false;
    }
    
    /**
     * Holds the seven action items of one menu. The outer class reads the private fields directly.
     */
    public static class MenuActionsItemHolder
    {
        private final MenuItem upgradeBleFw;
        private final MenuItem update;
        private final MenuItem changePin;
        private final MenuItem activate;
        private final MenuItem deactivate;
        private final MenuItem forgotPin;
        private final MenuItem remove;
        
        /**
         * The menu must contain all seven ids. Menu.findItem returns null for an id it lacks, and
         * the setup methods use the items without null checks.
         */
        public MenuActionsItemHolder(Menu menu) {
            this(
                menu.findItem(R.id.item_menu_actions_upgrade_ble_fw),
                menu.findItem(R.id.item_menu_actions_update),
                menu.findItem(R.id.item_menu_actions_change_pin),
                menu.findItem(R.id.item_menu_actions_activate),
                menu.findItem(R.id.item_menu_actions_deactivate),
                menu.findItem(R.id.item_menu_actions_forgot_pin),
                menu.findItem(R.id.item_menu_actions_remove));
        }
        
        private MenuActionsItemHolder(
            MenuItem upgradeBleFw,
            MenuItem update,
            MenuItem changePin,
            MenuItem activate,
            MenuItem deactivate,
            MenuItem forgotPin,
            MenuItem remove) {
            this.upgradeBleFw = upgradeBleFw;
            this.update = update;
            this.changePin = changePin;
            this.activate = activate;
            this.deactivate = deactivate;
            this.forgotPin = forgotPin;
            this.remove = remove;
        }
        
        @NonNull
        @Override
        public String toString() {
            // Hides the menu items from log output, matching the hidden placeholders in the log
            // format strings.
            return "{MenuActionsItemHolder=[hidden]}";
        }
    }
    
    /**
     * Executes an action.
     *
     * @param item Menu action item.
     * @param key Key to check for and execute actions on.
     * @return {@code true} if an action was executed, or {@code false} if menu item did not match an action.
     */
    public boolean onActionsMenuItemClick(MenuItem item, AbstractKeyContainer key)
    {
        logger.info(String.format("onActionsMenuItemClick(menuItem=[hidden], key=[%s])", key));
        
        boolean actionExecuted;
        
        // Any id other than the seven action ids triggers nothing and returns false. The item's
        // enabled state is not checked here.
        switch (item.getItemId()) {
            case R.id.item_menu_actions_activate:
                keyActions.activate(key);
                actionExecuted = true;
                break;
            case R.id.item_menu_actions_change_pin:
                keyActions.changePin(key);
                actionExecuted = true;
                break;
            case R.id.item_menu_actions_deactivate:
                keyActions.deactivate(key);
                actionExecuted = true;
                break;
            case R.id.item_menu_actions_forgot_pin:
                keyActions.forgotPin(key);
                actionExecuted = true;
                break;
            case R.id.item_menu_actions_remove:
                keyActions.remove(key);
                actionExecuted = true;
                break;
            case R.id.item_menu_actions_update:
                keyActions.update(key);
                actionExecuted = true;
                break;
            case R.id.item_menu_actions_upgrade_ble_fw:
                keyActions.upgradeBleFw(key);
                actionExecuted = true;
                break;
            default:
                actionExecuted = false;
        }
        
        return actionExecuted;
    }
    
    /**
     * Check if Bluetooth firmware upgrade is available for key
     * @param key Key to check
     */
    public static boolean isBleFwUpgradeAvailable(AbstractKeyContainer key)
    {
        // Non-BLE keys, and null, never have an upgrade.
        boolean upgradeAvailable = false;
        
        if (key instanceof BleKeyContainer) {
            BleKeyContainer bleKey = (BleKeyContainer) key;
            
            Version bleFwVersion = bleKey.getBleFirmwareVersion();
            // All four must hold: the key is identified, it reports a firmware version, the
            // bundled firmware version compares greater than the key's, and the key's hardware
            // stack is supported. Equal versions compare as 0, so no upgrade is offered.
            if (bleKey.isIdentified() &&
                bleFwVersion != null &&
                BleCliqKeyFirmwareFileInfo.getVersion().compareTo(bleFwVersion) > 0 &&
                BleCliqKeyFirmwareFileInfo.isStackVersionSupported(bleKey.getBleHardwareVersion())) {
                upgradeAvailable = true;
            }
        }
        
        return upgradeAvailable;
    }
    
    /**
     * Throws instead of returning null, so the button backgrounds are never set to null.
     */
    private static Drawable requireDrawable(@DrawableRes int res) {
        Drawable drawable = ContextCompat.getDrawable(ContextProvider.getApplicationContext(), res);
        if (drawable == null) {
            throw new IllegalStateException("Cannot find drawable with resId: " + res);
        }
        return drawable;
    }
    
    /**
     * Resolved through ContextProvider rather than a screen context.
     */
    private static String getString(@StringRes int res) {
        return ContextProvider.getString(res);
    }
    
    /**
     * Resolved against the application context via ContextCompat.
     */
    private static int getColor(@ColorRes int res) {
        return ContextCompat.getColor(ContextProvider.getApplicationContext(), res);
    }
    
    /**
     * Test-only hooks. The factories are package-private and skip the singleton; setInstance and
     * resetInstance replace it directly.
     */
    public static class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }
        
        static KeyUiUtil getNewInstance(KeyActions keyActions) {
            return new KeyUiUtil(keyActions);
        }
        
        static MenuActionsItemHolder getNewMenuActionsItemHolder(
            MenuItem upgradeBleFw,
            MenuItem update,
            MenuItem changePin,
            MenuItem activate,
            MenuItem deactivate,
            MenuItem forgotPin,
            MenuItem remove
        ) {
            return new MenuActionsItemHolder(upgradeBleFw, update, changePin, activate, deactivate, forgotPin, remove);
        }
        
        public static void setInstance(KeyUiUtil keyUiUtil) {
            KeyUiUtil.instance = keyUiUtil;
        }
        
        /**
         * After a reset, the next getInstance call builds a fresh instance with a new KeyActions.
         */
        public static void resetInstance() {
            KeyUiUtil.instance = null;
        }
    }
}
