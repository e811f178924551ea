/*
 * Shows dialogs and snackbars requested through the event bus in whichever activity is in the
 * foreground, and closes them on matching dismiss events. It is a lazily created singleton that is
 * both an event subscriber and an activity lifecycle callback. init must be called with the
 * Application so onActivityResumed and onActivityPaused keep foregroundActivity current. While no
 * activity is in the foreground, the latest show request is held in dialogToBeShown and a needed
 * dismissal in dialogShouldBeDismissed; onActivityResumed replays both. currentlyShownDialogEvent
 * identifies the shown dialog, and its tag is used to find the fragment in the fragment manager.
 */
package com.assaabloy.stg.cliqconnect.main.dialog;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.ActivityForegroundCallbacks;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DismissDialogEvent;
import com.assaabloy.stg.cliqconnect.main.dialog.event.GenericDialogEvent;
import com.assaabloy.stg.cliqconnect.main.dialog.event.ShowDialogEvent;
import com.assaabloy.stg.cliqconnect.main.dialog.event.SnackbarCallback;
import com.google.android.material.snackbar.Snackbar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A class for handling all applicable dialogs, that subscribes to certain events, ensures that the
 * requested dialogs are shown, are re-created when returning from the background, and dismissed
 * on some events.
 */
public class DialogHandler extends ActivityForegroundCallbacks {
    private static final String TAG = DialogHandler.class.getSimpleName();
    /**
     * Delay in milliseconds between showing an auto-closing dialog and posting its dismiss event;
     * it is not used for snacks.
     */
    static final long AUTO_CLOSE_DELAY_MILLIS = 2000;

    private final Logger logger = new Logger(this, TAG);
    /**
     * The default constructor gives a main-looper Handler, so the delayed dismiss event is posted
     * from the main thread.
     */
    private final Handler asyncHandler;

    /**
     * Created on the first getInstance call and cleared only by CallFromTestsOnly.resetInstance.
     */
    private static DialogHandler instance;

    /**
     * The last snackbar made; it is dismissed before a new one is shown.
     */
    private Snackbar snackbar;

    /**
     * It is null whenever no activity is resumed, and every fragment-manager access goes through
     * it, so callers check isActivityInForeground first.
     */
    private AppCompatActivity foregroundActivity;
    private ShowDialogEvent currentlyShownDialogEvent;
    /**
     * Only one request is held: a later background request replaces an earlier one.
     */
    private ShowDialogEvent dialogToBeShown;
    private boolean dialogShouldBeDismissed;

    private DialogHandler(Handler asyncHandler) {
        this.asyncHandler = asyncHandler;

        // Registration happens in the constructor, so every instance, including ones made through
        // CallFromTestsOnly, receives events.
        EventBusProvider.register(this);
    }

    private DialogHandler() {
        this(new Handler(Looper.getMainLooper()));
    }

    public static void init(Application application) {
        // getInstance creates the singleton, which also registers it on the event bus.
        application.registerActivityLifecycleCallbacks(getInstance());
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized DialogHandler getInstance() {
        if (instance == null) {
            instance = new DialogHandler();
        }

        return instance;
    }

    /*************************************************************************
     * FOREGROUND HANDLING (ActivityForegroundCallbacks)                     *
     *************************************************************************/

    @Override
    public void onActivityResumed(Activity activity) {
        // The cast throws ClassCastException for an activity that is not an AppCompatActivity.
        foregroundActivity = (AppCompatActivity) activity;

        // The old dialog is dismissed before the queued one is shown. dismissShownDialog finds its
        // fragment through currentlyShownDialogEvent, which showDialog then replaces; in the other
        // order, the new dialog would be the one dismissed.
        if (dialogShouldBeDismissed) {
            dismissShownDialog();
            dialogShouldBeDismissed = false;
        }
        if (hasDialogToBeShown()) {
            showDialog(dialogToBeShown);
            unsetDialogToBeShown();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The reference is cleared only when the paused activity is the tracked one, so a pause
        // arriving after another activity resumed leaves the newer reference in place.
        if (activity == foregroundActivity) {
            foregroundActivity = null;
        }
    }

    /*************************************************************************
     * EVENT HANDLING                                                        *
     *************************************************************************/

    /**
     * Receives a request to show fragments in a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShowDialogEvent event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        showDialog(event);
    }

    /**
     * Receives a request to close the dialog that matches the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DismissDialogEvent event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        dismissDialog(event);
    }

    /*************************************************************************
     * DIALOG SHOW                                                           *
     *************************************************************************/

    /**
     * Shows the dialog given by the {@code dialogEvent} (waits while the activity has been
     * minimized if necessary). If another dialog has already been shown with the same fragment it
     * will refresh the dialog fragment (including the UI) instead.
     */
    private void showDialog(ShowDialogEvent dialogEvent) {
        logger.verbose(String.format("showDialog(dialogEvent=[%s])", dialogEvent));

        if (isActivityInForeground()) {
            // Runs committed but pending transactions, so that findFragmentByTag below also sees a
            // dialog whose show() has not run yet.
            executePendingTransactions();

            // hasShownDialog must be checked first, because getShownDialogFragment reads the tag
            // of currentlyShownDialogEvent.
            boolean canRefreshExistingDialog = hasShownDialog()
                    && getShownDialogFragment() != null;

            // If we have shown a dialog, and want to show another one.
            if (canRefreshExistingDialog) {
                canRefreshExistingDialog = currentlyShownDialogEvent
                        .usesSameDialogFragment(dialogEvent);

                // We don't want to refresh unless the dialogs are the same type.
                if (!canRefreshExistingDialog) {
                    // A different dialog type closes the old dialog through its own dismiss event;
                    // currentlyShownDialogEvent is then replaced on the next line.
                    dismissDialog(currentlyShownDialogEvent.getDismissEvent());
                }
            }

            currentlyShownDialogEvent = dialogEvent;

            // If snack should be shown, it is shown instead of a dialog.
            if (currentlyShownDialogEvent.showAsSnack()) {
                showSnack(currentlyShownDialogEvent);
            } else {
                // The lookup uses the new event's tag. For the same fragment type, this finds the
                // dialog already on screen.
                BaseDialogFragment dialogFragment = getShownDialogFragment();

                if (dialogFragment == null) {
                    dialogFragment = currentlyShownDialogEvent.getNewDialogFragment();
                }

                // The fragment is prepared before both the refresh and the show path, so each path
                // displays the new event's data.
                currentlyShownDialogEvent.prepareDialogFragment(dialogFragment);
                // The existing dialog is refreshed only if it is the same type and still added.
                // Otherwise the fragment is shown under the event's tag, which later lookups rely
                // on.
                if (canRefreshExistingDialog && dialogFragment.isAdded()) {
                    dialogFragment.refreshViews();
                } else {
                    dialogFragment.show(getFragmentManager(), currentlyShownDialogEvent.getTag());
                }
            }

            if (needsExplicitAutoClose(dialogEvent)) {
                DismissDialogEvent dismissEvent = dialogEvent.getDismissEvent();
                // For example, a dialog shown at time t gets its dismiss event posted at t+2000
                // ms. onEvent(DismissDialogEvent) closes it only if the event still matches what
                // is shown then.
                asyncHandler.postDelayed(() -> EventBusProvider.post(dismissEvent), AUTO_CLOSE_DELAY_MILLIS);
            }
        } else {
            // If the activity is not in the foreground, the dialog should be redrawn when
            // the activity is visible again.
            logger.verbose("Activity is in background. Queuing dialog...");
            // When a dialog is already shown, it must close on resume before the queued request
            // replaces it. Otherwise the flag is cleared.
            dialogShouldBeDismissed = hasShownDialog();
            dialogToBeShown = dialogEvent;
        }
    }

    /**
     * @param event the event added to the EventBus.
     * @return <code>true</code> if the dialog should be closed after a timeout has passed
     *         (never for snacks).
     */
    private boolean needsExplicitAutoClose(ShowDialogEvent event) {
        // Snacks are excluded; they close after Snackbar.LENGTH_LONG.
        return event.shouldAutoClose() && !event.showAsSnack();
    }

    private void showSnack(ShowDialogEvent event) {
        // The previous snack is dismissed even when there is no activity to show a new one in.
        if (snackbar != null) {
            snackbar.dismiss();
        }

        if (foregroundActivity == null) {
            return;
        }

        // The snackbar is attached to the activity's root content view.
        View content = foregroundActivity.findViewById(android.R.id.content);

        snackbar = Snackbar.make(content, event.getMessage(), Snackbar.LENGTH_LONG);

        View snackBarView = snackbar.getView();
        // The background colour is fixed; the text colour comes from the event.
        snackBarView.setBackgroundColor(getCompatColor(R.color.assa_abloy_contrast_80));
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getCompatColor(event.getSnackColor()));
        snackbar.show();

        // Only GenericDialogEvent snacks get a callback.
        if (event instanceof GenericDialogEvent) {
            snackbar.addCallback(new SnackbarCallback((GenericDialogEvent) event));
        }
    }

    private int getCompatColor(int colorId) {
        // Needs a non-null foregroundActivity.
        return ContextCompat.getColor(foregroundActivity, colorId);
    }

    /*************************************************************************
     * DIALOG DISMISS                                                           *
     *************************************************************************/

    /**
     * Dismisses the currently shown dialog, if one is shown.
     */
    private void dismissDialog(DismissDialogEvent event) {
        logger.verbose(String.format("dismissDialog(event=[%s])", event));

        // A shown snack is dismissed for any dismiss event, before the event is matched and before
        // the foreground check.
        if (hasShownDialog() && currentlyShownDialogEvent.showAsSnack()) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }

        if (isActivityInForeground()) {
            // Only a matching event closes the shown dialog.
            if (hasShownDialog() && event.matches(currentlyShownDialogEvent)) {
                dismissShownDialog();
            }
        } else {
            logger.verbose("Activity is in background. Queuing dialog dismissal...");
            // When a request is queued, a matching dismiss event just drops it, and the shown
            // dialog is left to the flag set while queuing.
            if (hasDialogToBeShown()) {
                if (event.matches(dialogToBeShown)) {
                    unsetDialogToBeShown();
                }
            } else if (hasShownDialog() && event.matches(currentlyShownDialogEvent)) {
                // The dismissal is deferred to onActivityResumed.
                dialogShouldBeDismissed = true;
            }
        }
    }

    private void dismissShownDialog() {
        BaseDialogFragment shownDialogFragment = getShownDialogFragment();

        if (shownDialogFragment != null) {
            // dismissAllowingStateLoss avoids IllegalStateException after the activity state is
            // saved. onClose is then called, just as the close button calls it.
            shownDialogFragment.dismissAllowingStateLoss();
            shownDialogFragment.onClose();
        }

        // The shown-dialog record is cleared even when no fragment was found under its tag.
        unsetShownDialog();
    }

    /*************************************************************************
     * HELPERS                                                               *
     *************************************************************************/

    private boolean isActivityInForeground() {
        return foregroundActivity != null;
    }

    private boolean hasShownDialog() {
        return currentlyShownDialogEvent != null;
    }

    private void unsetShownDialog() {
        currentlyShownDialogEvent = null;
    }

    private boolean hasDialogToBeShown() {
        return dialogToBeShown != null;
    }

    private void unsetDialogToBeShown() {
        dialogToBeShown = null;
    }

    private BaseDialogFragment getShownDialogFragment() {
        // Requires currentlyShownDialogEvent and foregroundActivity to be non-null.
        final Fragment fragment = getFragmentManager()
                .findFragmentByTag(currentlyShownDialogEvent.getTag());

        // Returns null when no fragment has the tag or the fragment is not a BaseDialogFragment.
        return fragment instanceof BaseDialogFragment
                ? (BaseDialogFragment) fragment
                : null;
    }

    private void executePendingTransactions() {
        FragmentManager fragmentManager = getFragmentManager();

        try {
            // An IllegalStateException is only logged, and showDialog carries on with its fragment
            // lookup.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException exception) {
            logger.verbose("FragmentManager.executePendingTransactions() threw IllegalStateException. " +
                    "This is expected behaviour if the method is called recursively and nothing to worry about.", exception);
        }
    }

    private FragmentManager getFragmentManager() {
        return foregroundActivity.getSupportFragmentManager();
    }

    /*************************************************************************
     * TEST ONLY                                                             *
     *************************************************************************/

    /**
     * Gives tests access to package-private members of this class.
     */
    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() {}

        /**
         * Makes an instance with the given handler without storing it as the singleton; it still
         * registers on the bus.
         */
        static DialogHandler getNewInstance(Handler asyncHandler) {
            return new DialogHandler(asyncHandler);
        }

        public static void resetInstance() {
            // The next getInstance call then creates and registers a new instance.
            instance = null;
        }
    }
}
