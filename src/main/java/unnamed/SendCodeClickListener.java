/*
 * Handles the send-code button of an email dialog. A valid email address disables the button,
 * shows a sending status and runs an OtpSendTask on the shared network executor. The task receives
 * the email, the trimmed nickname, origin, preferences, dialogs and views. An invalid address
 * only shows a message, and the button stays enabled.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class SendCodeClickListener implements View.OnClickListener
{
    public final EditText emailField;
    public final EditText nicknameField;
    public final TextView statusText;
    public final Button sendButton;
    public final Activity activity;
    public final String origin;
    public final SharedPreferences prefs;
    public final AlertDialog[] dialogs;

    public SendCodeClickListener(
            EditText emailField,
            EditText nicknameField,
            TextView statusText,
            Button sendButton,
            Activity activity,
            String origin,
            SharedPreferences prefs,
            AlertDialog[] dialogs)
    {
        this.emailField = emailField;
        this.nicknameField = nicknameField;
        this.statusText = statusText;
        this.sendButton = sendButton;
        this.activity = activity;
        this.origin = origin;
        this.prefs = prefs;
        this.dialogs = dialogs;
    }

    @Override
    public void onClick(View v)
    {
        String email = emailField.getText().toString().trim();
        String nickname = nicknameField.getText().toString().trim();
        // Both fields are trimmed before the pattern check, so leading or trailing spaces alone
        // never cause a rejection.
        boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if (!validEmail)
        {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(AuthUtil.localize("Önce geçerli bir e-posta adresi yazın.", "Enter a valid email address first."));
        }
        else
        {
            // The button is disabled before the task is queued, so repeated taps during a send do
            // not queue more tasks. The button itself is passed to OtpSendTask.
            sendButton.setEnabled(false);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(AuthUtil.localize("Kod gönderiliyor…", "Sending code…"));
            // The nickname is only trimmed, never validated here, and goes to the task as typed.
            ApiClient.networkExecutor.execute(new OtpSendTask(activity, origin, email, prefs, nickname, dialogs, statusText, sendButton));
        }
    }
}
