/*
 * Runs on a background thread to register or log in the profile through ApiClient.signInOrRegister,
 * passing every captured argument. In direct mode, when the stored meet channel is "direct", it
 * then writes the profile's nickname and normalized gender into per-subject preferences. Success
 * posts DeferredAction to the UI thread. Any exception posts ErrorDialogUpdater instead, along
 * with the dialog and its controls. The object only carries values across threads, and run touches
 * no widget directly.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

// Registers the profile in the background, then reports success or the error on the UI thread.
public final class SetupTask implements Runnable {
    /**
     * All fields are set once by the constructor and only read in run. Views reach the UI thread
     * only inside the posted tasks.
     */
    public final Activity activity;
    public final String baseUrl, licenseKey, deviceId;
    public final CheckBox consentBox; public final byte[] proofBytes;
    public final String token, secret;
    public final int attempt;
    public final org.json.JSONObject profile;
    public final boolean directMode;
    public final AlertDialog dialog;
    public final EditText nicknameInput;
    public final Runnable onDone;
    public final Button confirmButton;
    public final TextView statusText;
    public final android.widget.ScrollView logScroll;
    public final Button retryButton, cancelButton;
    public final View[] views;
    public final String mode;
    public final EditText codeInput;

    public SetupTask(Activity activity, String baseUrl, String licenseKey, String deviceId, CheckBox consentBox, byte[] proofBytes, String token, String secret, int attempt, org.json.JSONObject profile, boolean directMode, AlertDialog dialog, EditText nicknameInput, Runnable onDone, Button confirmButton, TextView statusText, android.widget.ScrollView logScroll, Button retryButton, Button cancelButton, View[] views, String mode, EditText codeInput) {
        this.activity = activity; this.baseUrl = baseUrl; this.licenseKey = licenseKey; this.deviceId = deviceId; this.consentBox = consentBox; this.proofBytes = proofBytes; this.token = token; this.secret = secret; this.attempt = attempt; this.profile = profile; this.directMode = directMode; this.dialog = dialog; this.nicknameInput = nicknameInput; this.onDone = onDone; this.confirmButton = confirmButton; this.statusText = statusText; this.logScroll = logScroll; this.retryButton = retryButton; this.cancelButton = cancelButton; this.views = views; this.mode = mode; this.codeInput = codeInput;
    }

    @Override
    public void run() {
        Activity activity = this.activity; String baseUrl = this.baseUrl; String licenseKey = this.licenseKey; String deviceId = this.deviceId; CheckBox consentBox = this.consentBox; byte[] proofBytes = this.proofBytes; String token = this.token; String secret = this.secret; int attempt = this.attempt; org.json.JSONObject profile = this.profile; boolean directMode = this.directMode; AlertDialog dialog = this.dialog; EditText nicknameInput = this.nicknameInput; Runnable onDone = this.onDone; Button confirmButton = this.confirmButton; TextView statusText = this.statusText; android.widget.ScrollView logScroll = this.logScroll; Button retryButton = this.retryButton; Button cancelButton = this.cancelButton; View[] views = this.views; String mode = this.mode; EditText codeInput = this.codeInput;
        try {
            // Consent is true whenever a checkbox was supplied, whatever its checked state, so a
            // null consentBox sends false.
            boolean consent = consentBox != null;
            ApiClient.signInOrRegister(activity, baseUrl, licenseKey, deviceId, consent, proofBytes, token, secret, attempt, profile);
            // Seeding needs both the caller's directMode flag and a stored channel of "direct".
            // The channel is read only after signInOrRegister has returned.
            if (directMode && "direct".equals(ApiClient.getMeetChannel(activity))) {
                org.json.JSONObject lease = ApiClient.getCachedLease(activity);
                // A missing lease, or one without "sub", gives an empty subject, which skips
                // seeding entirely.
                final String subject = lease == null ? "" : lease.optString("sub");
                if (!subject.isEmpty()) {
                    // Each subject gets its own "meet-" plus subject preferences file, opened with
                    // mode 0 (private).
                    SharedPreferences preferences = activity.getSharedPreferences("meet-".concat(subject), 0);
                    // Only seed the nickname and gender once per subject
                    if (!preferences.contains("nick")) {
                        // Gender passes through ApkUpdateChecker.normalizeGender before it is
                        // stored. apply() writes asynchronously, so this thread does not wait on
                        // disk.
                        preferences.edit().putString("nick", profile.optString("nickname")).putString("gender", ApkUpdateChecker.normalizeGender(profile.optString("gender"))).apply();
                    }
                }
            }
            // Success is posted only after registration and any seeding have both finished without
            // throwing.
            activity.runOnUiThread(new DeferredAction(dialog, activity, nicknameInput, onDone, directMode));
        } catch (Exception e) {
            // Errors from registration or preference access land here and go to ErrorDialogUpdater
            // with the key, device id, mode and every dialog control.
            activity.runOnUiThread(new ErrorDialogUpdater(dialog, activity, e, nicknameInput, onDone, directMode, licenseKey, confirmButton, deviceId, statusText, logScroll, retryButton, cancelButton, views, mode, codeInput));
        }
    }
}
