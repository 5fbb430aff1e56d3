/*
 * Reports a failed license activation in its dialog on the UI thread. It shows the error text and
 * gives back what LicenseSubmitListener locked: both dialog buttons, the key field and
 * cancelling. The subscription button is enabled again only while it is shown, so a hidden button
 * stays unusable.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class LicenseErrorTask implements Runnable {
    public final AlertDialog dialog;
    public final TextView statusText;
    public final Exception error;
    public final Button activateButton;
    public final Button negativeButton;
    public final EditText keyInput;
    public final Button subscriptionButton;

    public LicenseErrorTask(AlertDialog dialog, TextView statusText, Exception error, Button activateButton, Button negativeButton, EditText keyInput, Button subscriptionButton) {
        this.dialog = dialog;
        this.statusText = statusText;
        this.error = error;
        this.activateButton = activateButton;
        this.negativeButton = negativeButton;
        this.keyInput = keyInput;
        this.subscriptionButton = subscriptionButton;
    }

    @Override
    public final void run() {
        if (!dialog.isShowing()) return;
        statusText.setText(ApiClient.describeError(error));
        activateButton.setEnabled(true);
        negativeButton.setEnabled(true);
        keyInput.setEnabled(true);
        subscriptionButton.setEnabled(subscriptionButton.getVisibility() == View.VISIBLE);
        dialog.setCancelable(true);
    }
}
