/*
 * Shows a configurable dialog whose look, labels and button events come from its argument Bundle
 * under the ARG_ keys. After inflateAndInitializeViews has captured the views, refreshViews reads
 * the required Style and sets colors, layout, texts and the stored events. The label, icon, title
 * and window methods then branch on that Style, so they need refreshViews to have run first. A key
 * ID is resolved to a display name through three device repositories. The close and confirm
 * handlers run or post the event stored for each.
 */
package com.assaabloy.stg.cliqconnect.main.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;
import androidx.core.content.ContextCompat;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.ObjectUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.dialog.event.SerializableAction;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class GenericDialogFragment extends BaseDialogFragment {

    public static final String TAG                = "GenericDialogFragment";
    public static final String ARG_TEXT           = TAG + ".ARG_TEXT";
    public static final String ARG_SUB_TEXT       = TAG + ".ARG_SUB_TEXT";
    public static final String ARG_KEY_ID         = TAG + ".ARG_KEY_ID";
    public static final String ARG_STYLE          = TAG + ".ARG_STYLE";
    public static final String ARG_CONFIRM_EVENT  = TAG + ".ARG_CONFIRM_EVENT";
    public static final String ARG_CLOSE_EVENT    = TAG + ".ARG_CLOSE_EVENT";
    public static final String ARG_CONFIRM_TEXT   = TAG + ".ARG_CONFIRM_TEXT";

    private final Logger logger = new Logger(this, TAG);
    /**
     * Lookup sources for getKey, set only by the constructors, so tests can pass their own through
     * CallFromTestsOnly.
     */
    private final UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository;
    private final UnmodifiableRepository<MacAddress, BlePd> blePdRepository;
    private final UnmodifiableRepository<String, UsbPd> usbPdRepository;
    private TextView progressBarTitle;
    private TextView text;
    private ProgressBar progressBar;
    private TextView subText;
    /**
     * Events stored by refreshViews and handed to handleEvent on close and confirm; either may be
     * null, which is only logged.
     */
    private Serializable closeEvent;
    private Serializable confirmEvent;
    private View rootView;
    private String keyId;
    private String confirmText;
    /**
     * Null until refreshViews calls setStyle; getTextColor and getBackgroundColor throw
     * IllegalStateException while it is null.
     */
    private Style style;

    /**
     * The public no-argument constructor uses the shared factory repositories, since the framework
     * recreates fragments through a public no-argument constructor.
     */
    public GenericDialogFragment() {
        this(
                BleKeyContainerRepositoryFactory.getRepository(),
                BlePdRepositoryFactory.getRepository(),
                UsbPdRepositoryFactory.getRepository()
        );
    }

    private GenericDialogFragment(
            UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository,
            UnmodifiableRepository<MacAddress, BlePd> blePdRepository,
            UnmodifiableRepository<String, UsbPd> usbPdRepository) {
        this.bleKeyRepository = bleKeyRepository;
        this.blePdRepository = blePdRepository;
        this.usbPdRepository = usbPdRepository;
    }

    @Override
    protected View inflateAndInitializeViews() {
        rootView = View.inflate(getActivity(), R.layout.dialog_generic, null);
        text = rootView.findViewById(R.id.textView_dialog_generic_text);
        subText = rootView.findViewById(R.id.textView_dialog_generic_sub_text);
        progressBar = rootView.findViewById(R.id.aaProgressBar_dialog_generic);
        progressBarTitle = rootView.findViewById(R.id.textView_generic_progress_bar_title);
        return rootView;
    }

    @Override
    public void refreshViews() {
        Bundle args = requireArguments();
        // ARG_STYLE is required: without it Validate throws. setStyle must run before the color
        // lookups below, because they read style.
        Validate.isTrue(args.containsKey(ARG_STYLE));
        setStyle((Style) args.getSerializable(ARG_STYLE));

        rootView.setBackground(new ColorDrawable(getBackgroundColor()));
        keyId = args.getString(ARG_KEY_ID);
        String textValue = args.getString(ARG_TEXT);
        text.setText(textValue);
        int textColor = getTextColor();
        text.setTextColor(textColor);

        // The progress title always gets a name, falling back to the unknown-device string when
        // keyId is null or matches no device.
        progressBarTitle.setText(getKeyName(keyId));
        setSubText(args.getString(ARG_SUB_TEXT));
        subText.setTextColor(textColor);

        // Events and confirm text are read again on every refresh, so new arguments replace the
        // earlier values.
        closeEvent = args.getSerializable(ARG_CLOSE_EVENT);
        confirmText = args.getString(ARG_CONFIRM_TEXT);
        confirmEvent = args.getSerializable(ARG_CONFIRM_EVENT);
    }

    @Override
    public String getCloseLabel() {
        // Style is read without a null check, so calling this before refreshViews throws
        // NullPointerException. PROGRESS gets no close label, CONFIRMATION gets Cancel and every
        // other style gets Close.
        switch (style) {
            case PROGRESS:
                return null;

            case CONFIRMATION:
                return getString(R.string.action_cancel);

            default:
                return getString(R.string.action_close);
        }
    }

    @Override
    public String getConfirmLabel() {
        // Only CONFIRMATION returns the ARG_CONFIRM_TEXT value, which is null if that argument was
        // absent.
        return style == Style.CONFIRMATION ? confirmText : null;
    }

    @Override
    public Drawable getIconDrawable() {
        // NORMAL, PROGRESS and CONFIRMATION carry no icon. INFO, SUCCESS and ERROR get their icon
        // tinted with the style color through SRC_IN, which keeps the icon's shape and replaces
        // its colors.
        if (style.iconResId == null) {
            return null;

        } else {
            int color = getColor(style.colorResId);
            Drawable drawable = requireDrawable(style.iconResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return drawable;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Only a PROGRESS dialog gets a transparent window background; while style is still null,
        // the window keeps its default.
        if (style == Style.PROGRESS && window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public String getTitle() {
        // There is no title for PROGRESS, which shows the key name in the progress bar title
        // instead. There is also none when keyId is null, empty or whitespace.
        return style == Style.PROGRESS || StringUtils.isBlank(keyId) ? null : getKeyName(keyId);
    }

    @Override
    void onClose() {
        handleEvent(closeEvent);
    }

    @Override
    void onConfirm() {
        handleEvent(confirmEvent);
    }

    private int getTextColor() {
        if (style == null) {
            throw new IllegalStateException("Style must be set before invoking this method!");
        }

        // PROGRESS uses the accent color for both texts; every other style uses the contrast
        // color.
        return getColor(style == Style.PROGRESS ? R.color.assa_abloy_accent_05 : R.color.assa_abloy_contrast_90);
    }

    private int getBackgroundColor() {
        if (style == null) {
            throw new IllegalStateException("Style must be set before invoking this method!");
        }

        return getColor(style == Style.PROGRESS ? R.color.assa_abloy_blue_90_alpha_10 : R.color.white);
    }

    private void setStyle(Style style) {
        this.style = style;
        // PROGRESS shows the progress bar and its title and centers the text. Every other style
        // hides both with GONE, so they take no space, and pins the text to the top.
        if (style == Style.PROGRESS) {
            progressBarTitle.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            makeTextCenterAligned();
        } else {
            progressBarTitle.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            makeTextTopAligned();
        }
    }

    private void makeTextCenterAligned() {
        // Removes the text's top constraint and constrains the end of both texts to the parent.
        // setLayoutParams is called so the changed params are applied.
        LayoutParams layoutParams = (LayoutParams) text.getLayoutParams();
        layoutParams.topToTop = LayoutParams.UNSET;
        layoutParams.endToEnd = LayoutParams.PARENT_ID;
        text.setLayoutParams(layoutParams);

        LayoutParams subTextLayoutParams = (LayoutParams) subText.getLayoutParams();
        subTextLayoutParams.endToEnd = LayoutParams.PARENT_ID;
        subText.setLayoutParams(subTextLayoutParams);
    }

    private void makeTextTopAligned() {
        // Reverses makeTextCenterAligned: the text is pinned to the parent's top and the end
        // constraints of both texts are removed.
        LayoutParams layoutParams = (LayoutParams) text.getLayoutParams();
        layoutParams.topToTop = LayoutParams.PARENT_ID;
        layoutParams.endToEnd = LayoutParams.UNSET;
        text.setLayoutParams(layoutParams);

        LayoutParams subTextLayoutParams = (LayoutParams) subText.getLayoutParams();
        subTextLayoutParams.endToEnd = LayoutParams.UNSET;
        subText.setLayoutParams(subTextLayoutParams);
    }

    private String getKeyName(String keyId) {
        AbstractKeyContainer abstractKeyContainer = keyId == null ? null : getKey(keyId);
        return abstractKeyContainer == null ? getString(R.string.generic_unknown_device) : abstractKeyContainer.getName();
    }

    private AbstractKeyContainer getKey(String keyId) {
        // A valid MAC address may belong to a BLE key, a BLE PD or a USB PD, so all three
        // repositories are queried in that order and combined by ObjectUtil.coalesce. Because the
        // lookups are arguments, every one runs even if an earlier one matches. Any other ID is
        // looked up only as a USB PD.
        if (MacAddress.isValid(keyId)) {
            return ObjectUtil.coalesce(bleKeyRepository.get(new MacAddress(keyId)), blePdRepository.get(new MacAddress(keyId)),
                    usbPdRepository.get(keyId));
        } else {
            return usbPdRepository.get(keyId);
        }
    }

    private void setSubText(String subTextValue) {
        // Null or blank sub text hides the view; otherwise the view is shown with the given text.
        if (StringUtils.isBlank(subTextValue)) {
            subText.setVisibility(View.GONE);
        } else {
            subText.setText(subTextValue);
            subText.setVisibility(View.VISIBLE);
        }
    }

    private void handleEvent(Object event) {
        // A SerializableAction runs directly, a null event is only logged, and any other event is
        // posted to the shared event bus.
        if (event instanceof SerializableAction) {
            ((SerializableAction) event).performAction();
        } else if (event == null) {
            logger.verbose("Event was null (may be expected). Ignoring...");
        } else {
            EventBusProvider.post(event);
        }
    }

    private int getColor(int id) {
        return ContextCompat.getColor(requireContext(), id);
    }

    private Drawable requireDrawable(int id) {
        // Fails at once with NullPointerException if the resource yields no drawable, because
        // getIconDrawable sets a color filter on the result.
        return Objects.requireNonNull(ContextCompat.getDrawable(requireContext(), id));
    }

    public enum Style {

        /**
         * colorResId tints the icon in getIconDrawable; a null iconResId means no icon.
         */
        NORMAL      (R.color.assa_abloy_contrast_05,    null),
        PROGRESS    (R.color.assa_abloy_contrast_05,    null),
        CONFIRMATION(R.color.assa_abloy_contrast_05,    null),
        INFO        (R.color.assa_abloy_blue_60,        R.drawable.ic_info),
        SUCCESS     (R.color.assa_abloy_success_40,     R.drawable.ic_check),
        ERROR       (R.color.assa_abloy_error_40,       R.drawable.ic_warning);

        private final int colorResId;
        private final Integer iconResId;

        Style(int colorResId, Integer iconResId) {
            this.colorResId = colorResId;
            this.iconResId = iconResId;
        }

    }

    /**
     * This is a workaround to avoid breaking encapsulation: Use this only in tests!
     */
    @VisibleForTesting
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() { }

        static GenericDialogFragment getNewInstance(
                UnmodifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository,
                UnmodifiableRepository<MacAddress, BlePd> blePdRepository,
                UnmodifiableRepository<String, UsbPd> usbPdRepository) {
            return new GenericDialogFragment(bleKeyRepository, blePdRepository, usbPdRepository);
        }
    }

}
