/*
 * Click listener for two dialog buttons, chosen by which constructor built it. Kind 0 is the
 * "Verify my email" button that ErrorDialogUpdater reveals after an email_verification_required
 * sign-in failure: it closes the sign-in form and reopens it in registration mode with the email
 * and password prefilled, so the code from the email can be entered. Kind 1 is the "View
 * subscription" button of the license dialog: it disables itself and starts a DialogUpdateTask
 * that looks up the checkout link again and then opens it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class DialogClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final int kind;
    // Kind 0 only.
    public final Runnable retry;
    public final String email;
    public final String password;
    // Kind 1 only.
    public final PeerSync sync;
    public final Button button;
    public final TextView statusText;

    public DialogClickListener(AlertDialog dialog, Activity activity, Runnable retry, String email, String password) {
        this.kind = 0;
        this.dialog = dialog;
        this.activity = activity;
        this.retry = retry;
        this.email = email;
        this.password = password;
        this.sync = null;
        this.button = null;
        this.statusText = null;
    }

    public DialogClickListener(Activity activity, PeerSync sync, AlertDialog dialog, Button button, TextView statusText) {
        this.kind = 1;
        this.activity = activity;
        this.sync = sync;
        this.dialog = dialog;
        this.button = button;
        this.statusText = statusText;
        this.retry = null;
        this.email = null;
        this.password = null;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Only action 2 builds the code field, and a non-null email switches that form to
                // verifying the existing account.
                dialog.dismiss();
                ApiClient.showAuthDialog(activity, retry, 2, email, password);
                return;
            default:
                // SubscriptionUpdater enables the button again when buying is still offered.
                button.setEnabled(false);
                ApiClient.networkExecutor.execute(new DialogUpdateTask(activity, sync, dialog, button, true, statusText));
                return;
        }
    }
}
