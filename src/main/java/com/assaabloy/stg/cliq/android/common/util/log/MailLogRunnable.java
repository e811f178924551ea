/*
 * When run, offers the log file for sending by email. It builds an ACTION_SEND intent with a
 * subject naming the app, a two-paragraph body from string resources and the file's shared URI as
 * the attachment. It wraps the intent in an app chooser and starts it from the given activity. If
 * no app can handle it, the failure is logged as a warning and a short toast is shown.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.stg.cliqconnect.R;

class MailLogRunnable implements Runnable {

    private static final String TAG = "MailLogRunnable";
    /**
     * Instance logger owned by this object, so its records carry the count obtained for this
     * class.
     */
    private final Logger logger = new Logger(this, TAG);

    private final AppCompatActivity activity;
    private final LogFile logFile;

    MailLogRunnable(@NonNull AppCompatActivity activity, @NonNull LogFile logFile) {
        this.activity = activity;
        this.logFile = logFile;
    }

    @Override
    public void run() {
        startMailApp(createEmailIntent());
    }

    @NonNull
    private Intent createEmailIntent() {
        // Builds a fresh intent on every run. The subject resource is formatted with the app name,
        // and the attachment is the URI the log file returns for this activity.
        return new Intent(Intent.ACTION_SEND)
                .setData(Uri.parse("mailto:"))
                .setType("vnd.android.cursor.dir/email")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{""})
                .putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.log_file_mail_subject,
                                getString(com.assaabloy.stg.cliq.android.common.util.R.string.app_name)))
                .putExtra(Intent.EXTRA_TEXT,
                        String.format("%s%n%n%s%n",
                                getString(R.string.log_file_mail_body_part1),
                                getString(R.string.log_file_mail_body_part2)))
                .putExtra(Intent.EXTRA_STREAM, logFile.getSharedUri(activity));
    }

    private void startMailApp(@NonNull Intent intent) {
        try {
            activity.startActivity(createEmailAppChooser(intent));

        } catch (ActivityNotFoundException ex) {
            // Logs the exception with its stack trace before telling the user.
            logger.warning("No email client was found.", ex);
            showToast("No email client was found.");
        }
    }

    @VisibleForTesting
    @NonNull
    Intent createEmailAppChooser(@NonNull Intent intent) {
        // Package-private and not final, so tests can replace how the chooser is built.
        return Intent.createChooser(intent, getString(R.string.log_file_mail_select_app));
    }

    private void showToast(String message) {
        // Posted through runOnUiThread, so the toast can be shown even when run executes off the
        // main thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    @NonNull
    public final String getString(@StringRes int resId) {
        // Resolves strings through the activity, so they follow its current configuration.
        return activity.getString(resId);
    }

    @NonNull
    public final String getString(@StringRes int resId, @NonNull Object... formatArgs) {
        return activity.getString(resId, formatArgs);
    }
}
