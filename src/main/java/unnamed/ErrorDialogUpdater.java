/*
 * Updates an auth dialog after a request fails. It shows the error text, re-enables the buttons
 * and controls, and makes the dialog cancelable again. A PackageException instead closes the
 * dialog, runs the retry callback and opens the account status screen. An
 * email_verification_required error for a well-formed address also reveals a resend button wired
 * to DialogClickListener. It touches views, so it must run on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ErrorDialogUpdater implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final Exception error;
    public final EditText input;
    public final Runnable retry;
    public final boolean registration;
    public final String email;
    public final Button resendButton;
    public final String password;
    public final TextView errorText;
    public final ScrollView scrollView;
    public final Button positiveButton;
    public final Button negativeButton;
    public final View[] extraViews;
    public final String prefill;
    public final EditText prefillField;

    public ErrorDialogUpdater(final AlertDialog dialog, final Activity activity,
                       final Exception error, final EditText input,
                       final Runnable retry, final boolean registration,
                       final String email, final Button resendButton, final String password,
                       final TextView errorText, final ScrollView scrollView,
                       final Button positiveButton, final Button negativeButton,
                       final View[] extraViews, final String prefill,
                       final EditText prefillField) {
        this.dialog = dialog;
        this.activity = activity;
        this.error = error;
        this.input = input;
        this.retry = retry;
        this.registration = registration;
        this.email = email;
        this.resendButton = resendButton;
        this.password = password;
        this.errorText = errorText;
        this.scrollView = scrollView;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.extraViews = extraViews;
        this.prefill = prefill;
        this.prefillField = prefillField;
    }

    @Override
    public final void run() {
        // Nothing is touched once the dialog is closed or the activity is ending, so a late
        // failure never updates a dead window.
        if (!dialog.isShowing() || activity.isDestroyed()
                || activity.isFinishing()) return;
        // For this error the input is cleared before the dialog closes. The retry callback runs
        // before the account status screen opens, and the same callback is handed on to it.
        if (this.error instanceof PackageException) {
            this.input.setText("");
            this.dialog.dismiss();
            this.retry.run();
            ApiClient.showAccountStatus(activity, this.retry, true);
            return;
        }
        // E-posta doğrulaması gerekiyorsa yeniden gönderme düğmesini gösterir
        if (!registration && error instanceof ApiException
                && "email_verification_required".equals(((ApiException) error).errorCode)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setOnClickListener(new DialogClickListener(dialog, activity,
                            retry, email, password)
            );
        }
        errorText.setText(ApiClient.describeError(error));
        errorText.setVisibility(View.VISIBLE);
        // The task is posted so it runs after the newly visible error text has been laid out.
        errorText.post(new DispatchRunnable(scrollView, errorText, 3));
        for (View button : new View[]{positiveButton, negativeButton}) {
            button.setEnabled(true);
        }
        // extraViews may contain null entries; those are skipped.
        for (View control : extraViews) if (control != null) control.setEnabled(true);
        // A prefilled field is disabled again after the loop, even if it was among extraViews, so
        // its given value stays locked.
        if (prefill != null) prefillField.setEnabled(false);
        dialog.setCancelable(true);
    }
}
