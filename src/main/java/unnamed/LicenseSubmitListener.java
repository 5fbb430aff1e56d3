/*
 * Handles the submit tap of a license dialog. It checks the typed key, locks the dialog's inputs
 * and hands the key to a LicenseActivationTask on ApiClient.networkExecutor. That task
 * receives every control, the dialog, the checker and onSuccess, so this listener never re-enables
 * or closes anything itself; that is left to the task.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class LicenseSubmitListener implements View.OnClickListener {
    public final EditText keyInput;
    public final TextView statusText;
    public final Button primaryButton;
    public final Button secondaryButton;
    public final Button closeButton;
    public final AlertDialog dialog;
    public final Activity activity;
    public final PeerSync checker;
    public final Runnable onSuccess;

    public LicenseSubmitListener(EditText keyInput, TextView statusText, Button primaryButton, Button secondaryButton, Button closeButton, AlertDialog dialog, Activity activity, PeerSync checker, Runnable onSuccess) {
        this.keyInput = keyInput;
        this.statusText = statusText;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.closeButton = closeButton;
        this.dialog = dialog;
        this.activity = activity;
        this.checker = checker;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onClick(View ignored) {
        EditText keyInput = this.keyInput;
        String key = keyInput.getText().toString().trim();
        TextView statusText = this.statusText;
        // A trimmed key that is empty or longer than 512 characters is refused before any control
        // changes, so the dialog stays fully usable. A key of exactly 512 characters passes.
        if (key.isEmpty() || key.length() > 512) {
            statusText.setText(AuthUtil.localize("Geçerli bir lisans anahtarı girin.", "Enter a valid license key."));
            return;
        }
        Button activate = this.primaryButton;
        Button signIn = this.secondaryButton;
        Button revealKey = this.closeButton;
        AlertDialog dialog = this.dialog;
        // All four inputs are disabled and the dialog is made non-cancelable before the background
        // request starts. This stops a second tap or a dismissal from overlapping the verification
        // in progress.
        activate.setEnabled(false);
        signIn.setEnabled(false);
        keyInput.setEnabled(false);
        revealKey.setEnabled(false);
        dialog.setCancelable(false);
        statusText.setText(AuthUtil.localize("Lisans doğrulanıyor…", "Verifying your license…"));
        ApiClient.networkExecutor.execute(new LicenseActivationTask(this.activity, checker, key, dialog, keyInput, onSuccess, statusText, activate, signIn, revealKey));
    }
}
