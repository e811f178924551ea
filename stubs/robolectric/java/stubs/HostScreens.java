/*
 * Stand-in for Android's activity manager under Robolectric, which only records startActivity:
 * it keeps the app's activity stack (a started activity comes on top, the one below pauses and
 * stops; a finished one goes and the one below resumes), runs the main looper and the services
 * (HostServices), and keeps the intents meant for other apps (settings, mail, prompts).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public final class HostScreens {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();

    /** Starts the app's screen as the launcher does, and lets the host run. */
    public HostScreens launch(Class<? extends Activity> activityClass) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass);
        HostServices.run();
        stack.add(Robolectric.buildActivity(activityClass, intent).setup());
        run();
        return this;
    }

    /** The host's turn: main looper, started and finished activities, services, until all is still. */
    public HostScreens run() {
        boolean changed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            changed = HostServices.run();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; changed = true) {
                start(next);
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume().postResume().topActivityResumed(true);
                }
                changed = true;
            }
        } while (changed);
        return this;
    }

    /** The activity on top, or null once the app's last screen finished. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialogs showing over the top activity. */
    public List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ownerOf(dialog) == top() && !dialogs.contains(dialog)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** Intents that the app sent to other apps, oldest first. */
    public List<Intent> outside() {
        return outside;
    }

    private void start(Intent intent) {
        Class<? extends Activity> activityClass = null;
        if (intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try {
                activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                activityClass = null;
            }
        }
        if (activityClass == null) {
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(activityClass, intent).setup());
    }

    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
