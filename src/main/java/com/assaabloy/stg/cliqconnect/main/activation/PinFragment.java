/*
 * Provides the shared keypad screen for PIN dialogs that act on one key, identified by the MAC
 * address in the fragment arguments. Digit buttons build up a six-digit PIN, and the sixth digit
 * triggers the subclass's `submitPin` automatically. `resetViews` first checks that the key exists
 * in the repository and is in a state that allows activation operations; otherwise it closes the
 * activity and posts an error dialog. Subclasses call `resetViews`, `clearInvalidPin`, `loadPin`
 * and `finishActivityAndPostEvent` to drive the screen. They can also get a serializable action
 * that saves the entered PIN through the biometrics manager.
 */
package com.assaabloy.stg.cliqconnect.main.activation;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.core.util.CliqKeyUtil;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsFailedException;
import com.assaabloy.stg.cliqconnect.biometrics.pin.BiometricsPinManager;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.PinDialogCancelled;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.ForgotPinDialogEventFactory;
import com.assaabloy.stg.cliqconnect.main.dialog.event.SerializableAction;
import com.assaabloy.stg.cliqconnect.main.settings.BiometricsSettings;

import java.util.Locale;

import org.apache.commons.lang3.Validate;

abstract class PinFragment extends Fragment {

    private static final String TAG = "PinFragment";

    /**
     * This argument must hold a `MacAddress` before the view is created. `resetViews` throws
     * `IllegalStateException` when it is missing.
     */
    static final String ARG_KEY_MAC_ADDRESS = TAG + ".ARG_KEY_MAC_ADDRESS";
    private final Logger logger = new Logger(this, TAG);

    private Animation shakeAnimation;
    protected TextView title;
    private EditText counter;
    private AppCompatImageButton clearButton;
    /**
     * Holds the digits typed so far. It is replaced with an empty builder by the clear button,
     * `resetViews` and `clearInvalidPin`.
     */
    private PinCode.Builder enteredPin;
    private final UnmodifiableRepository<MacAddress, BleKeyContainer> keyRepository = BleKeyContainerRepositoryFactory.getRepository();
    protected final BiometricsSettings biometricsSettings = new BiometricsSettings();

    /**
     * These are `setImageAlpha` values on a 0–255 scale: 128 dims the clear button while it is
     * disabled, and 255 draws it fully opaque.
     */
    private static final int ALPHA_FIFTY_PERCENT = 128;
    private static final int ALPHA_ZERO_PERCENT = 255;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        shakeAnimation = AnimationUtils.loadAnimation(requireActivity(), R.anim.error_shake);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        title = view.findViewById(R.id.fragment_pin_title);
        counter = view.findViewById(R.id.appCompatEditText_fragment_pin_counter);
        clearButton = view.findViewById(R.id.appCompatImageButton_fragment_pin_clear);

        clearButton.setOnClickListener(v -> {
            counter.setText("");
            this.enteredPin = new PinCode.Builder();
            clearButton.setEnabled(false);
            clearButton.setImageAlpha(ALPHA_FIFTY_PERCENT);
        });
        clearButton.setEnabled(false);
        clearButton.setImageAlpha(ALPHA_FIFTY_PERCENT);

        // Closing finishes the activity and posts `PinDialogCancelled` with the key's MAC, so
        // listeners learn that the dialog ended without a submission.
        view.findViewById(android.R.id.closeButton).setOnClickListener(v -> {
            logger.info("onClickClose()");
            requireActivity().finish();
            EventBusProvider.post(new PinDialogCancelled(getMacAddress()));
        });

        Drawable background = counter.getBackground();
        // `SRC_ATOP` tints only the drawable's existing pixels with the accent colour, which
        // recolours the counter's underline without changing its shape.
        background.setColorFilter(ContextCompat.getColor(requireContext(), R.color.assa_abloy_accent_05), PorterDuff.Mode.SRC_ATOP);
        counter.setBackground(background);

        view.findViewById(R.id.appCompatButton_fragment_pin_forgot).setOnClickListener(v -> EventBusProvider.post(ForgotPinDialogEventFactory.create(getMacAddress().toString())));

        setUpDigitButtons(view);
        // This must run after the views are bound, because it clears `counter` and `clearButton`
        // and sets up `enteredPin` for the first digit press.
        resetViews();
        return view;
    }

    private void setUpDigitButtons(View view) {
        // A single listener serves all ten buttons; `getDigit` maps the clicked view's id back to
        // its number.
        View.OnClickListener clickHandler = v -> onDigitClick(getDigit(v));
        view.findViewById(R.id.fragment_pin_digit_0).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_1).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_2).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_3).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_4).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_5).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_6).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_7).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_8).setOnClickListener(clickHandler);
        view.findViewById(R.id.fragment_pin_digit_9).setOnClickListener(clickHandler);
    }

    private void onDigitClick(int digit) {
        // The PIN is capped at six digits, so presses after a full entry are ignored until
        // something resets the keypad.
        if (enteredPin.getNumDigits() == 6) {
            logger.warning("PIN already complete. Ignoring...");
            return;
        }
        clearButton.setEnabled(true);
        clearButton.setImageAlpha(ALPHA_ZERO_PERCENT);
        enteredPin.withDigits(digit);
        // Each digit appends one default-valued char (zero) to the counter text, so the text
        // length tracks how many digits have been entered.
        counter.setText(String.format(Locale.ROOT, "%s%s", counter.getText(), String.valueOf(new char[1])));
        // After the sixth digit, the PIN is submitted with no confirm button. For example, five
        // digits plus one more press calls `submitPin` immediately.
        if (enteredPin.getNumDigits() == 6) {
            submitPin(enteredPin.build());
        }
    }

    protected void resetViews() {
        Bundle arguments = requireArguments();
        MacAddress macAddress = (MacAddress) arguments.getSerializable(ARG_KEY_MAC_ADDRESS);

        if (macAddress == null) {
            throw new IllegalStateException("Mac address must be set!");
        }

        BleKeyContainer bleKeyContainer = keyRepository.get(macAddress);
        {

            // An unknown key closes the screen with a generic error, and the keypad is left as it
            // was.
            if (bleKeyContainer == null) {
                finishActivityAndPostEvent(new DialogEventBuilder()
                        .withKeyId(macAddress.toString())
                        .withText(getString(R.string.error_unknown))
                        .buildError());
                return;
            }
        }
        CliqKey cliqKey = bleKeyContainer.getCliqKey();
        {
            // The key needs a known status that permits some activation operation; otherwise the
            // user is told to update the key, and the screen closes.
            if (cliqKey == null || cliqKey.getKeyStatus() == null || !CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(cliqKey)) {
                finishActivityAndPostEvent(new DialogEventBuilder()
                        .withKeyId(macAddress.toString())
                        .withText(String.format("%s %s", getString(R.string.device_key_update_required), getString(R.string.device_key_update_request)))
                        .buildError());
                return;
            }
        }

        // This point is reached only for a valid key. It empties the entry and dims the clear
        // button.
        enteredPin = new PinCode.Builder();
        counter.setText("");
        clearButton.setEnabled(false);
        clearButton.setImageAlpha(ALPHA_FIFTY_PERCENT);
    }

    /**
     * Receives exactly six digits, either typed on the keypad or supplied through `loadPin`.
     */
    protected abstract void submitPin(PinCode pinCode);

    /**
     * Same reset as the end of `resetViews`, plus a shake of the counter as feedback for a
     * rejected PIN. It skips the key checks.
     */
    void clearInvalidPin() {
        counter.startAnimation(shakeAnimation);
        enteredPin = new PinCode.Builder();
        counter.setText("");
        clearButton.setEnabled(false);
        clearButton.setImageAlpha(ALPHA_FIFTY_PERCENT);
    }

    private static int getDigit(View button) {
        switch (button.getId()) {
            case R.id.fragment_pin_digit_1:
                return 1;
            case R.id.fragment_pin_digit_2:
                return 2;
            case R.id.fragment_pin_digit_3:
                return 3;
            case R.id.fragment_pin_digit_4:
                return 4;
            case R.id.fragment_pin_digit_5:
                return 5;
            case R.id.fragment_pin_digit_6:
                return 6;
            case R.id.fragment_pin_digit_7:
                return 7;
            case R.id.fragment_pin_digit_8:
                return 8;
            case R.id.fragment_pin_digit_9:
                return 9;
            case R.id.fragment_pin_digit_0:
                return 0;
        }

        // An id outside the ten digit buttons is a wiring error and throws instead of returning a
        // digit.
        throw new IllegalArgumentException(String.format("Unknown digit button with id %s.", button));
    }

    protected MacAddress getMacAddress() {
        Bundle arguments = requireArguments();
        return (MacAddress) arguments.getSerializable(ARG_KEY_MAC_ADDRESS);
    }

    /**
     * The PIN is captured when this method is called, not when `performAction` runs.
     */
    SerializableAction getStorePinAction(MacAddress macAddress) {
        return new StorePinAction(macAddress, enteredPin.build());
    }

    void loadPin(PinCode stored) {
        // A stored PIN must have exactly six digits, or `Validate` throws
        // `IllegalArgumentException`. The counter is filled with six chars, and the PIN is
        // submitted as if typed.
        Validate.isTrue(stored.getDigits().length == 6);
        enteredPin = new PinCode.Builder().withDigits(stored.getDigits());
        counter.setText(String.valueOf(new char[stored.getDigits().length]));
        submitPin(enteredPin.build());
    }

    void finishActivityAndPostEvent(Object event) {
        // Finishing comes first. The event is then queued on the main looper, so it is delivered
        // in a later main-thread message, after the current callback has returned.
        requireActivity().finish();
        // Post the event through the main looper's queue
        new Handler(Looper.getMainLooper()).post(() -> EventBusProvider.post(event));
    }

    /**
     * The count picks the plural form, and `formatArgs` fill its placeholders. The wrong-PIN
     * handler passes the tries left as both, for example 3 and 3.
     */
    String getQuantityString(int formatWithQuantity, int tries, Object... formatArgs) {
        return getResources().getQuantityString(formatWithQuantity, tries, formatArgs);
    }

    /**
     * A serializable action that stores one key's PIN with the biometrics PIN manager, keyed by
     * the MAC address string.
     */
    private static class StorePinAction implements SerializableAction {

        private static final long serialVersionUID = 6544048127468776840L;

        private final MacAddress macAddress;
        private final PinCode pin;

        StorePinAction(MacAddress macAddress, PinCode pin) {
            this.macAddress = macAddress;
            this.pin = pin;
        }

        @Override
        public void performAction() {
            BiometricsPinManager biometricsPinManager = BiometricsPinManager.getInstance();
            try {
                biometricsPinManager.storePin(macAddress.toString(), pin);
            } catch (BiometricsFailedException e) {
                // A storage failure is only logged, so the caller's flow continues without an
                // error.
                Logger.error("StorePinAction", String.format("Unable to store PIN for key %s.", macAddress), e);
            }
        }
    }
}
