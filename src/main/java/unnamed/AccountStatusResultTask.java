/*
 * Applies the account-status recheck to its dialog on the UI thread. The progress bar goes away.
 * When the recheck left a valid lease for the same session, the dialog closes and the account is
 * announced as ready before onDone runs. When the server asks for a subscription that can be
 * bought for this app, the hidden "Enter license key" button appears. Otherwise the explanation
 * stays as it was.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class AccountStatusResultTask implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final ProgressBar progress;
    public final PeerSync session;
    public final TextView message;
    public final Runnable onDone;
    /**
     * True when fetchControl returned the subscription config, that is, a license can be entered.
     */
    public final boolean ready;
    /**
     * The authError flag showAccountStatus was called with: true when the dialog opened by itself
     * after a failure, false when the user opened it.
     */
    public final boolean authError;
    public final Button enterLicense;

    public AccountStatusResultTask(AlertDialog dialog, Activity activity, ProgressBar progress, PeerSync session, TextView message, Runnable onDone, boolean ready, boolean authError, Button enterLicense) {
        this.dialog = dialog;
        this.activity = activity;
        this.progress = progress;
        this.session = session;
        this.message = message;
        this.onDone = onDone;
        this.ready = ready;
        this.authError = authError;
        this.enterLicense = enterLicense;
    }

    @Override
    public final void run() {
        // Late results for a closed dialog or an ending activity touch no views.
        if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
        progress.setVisibility(View.GONE);
        if (ApiClient.hasValidLease(activity)) {
            try {
                // A lease for another session than the one the dialog was opened for closes the
                // dialog without the ready message.
                session.verifySession(activity);
            } catch (Exception changed) {
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            ApiClient.postToMain(activity, onDone, AuthUtil.localize(
                    "Hesabınız kullanıma açık.", "Your account is ready to use."));
            return;
        }
        if (ready) enterLicense.setVisibility(View.VISIBLE);
    }
}
