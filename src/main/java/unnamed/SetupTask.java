/*
 * Runs on a background thread to register or log in the profile through ApiClient.signInOrRegister,
 * passing every captured argument. After a registration, when the stored meet channel is "direct",
 * it then writes the profile's nickname and normalized gender into per-subject preferences. Success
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
    public final String baseUrl, email, password;
    public final CheckBox consentBox; public final byte[] setupCode;
    public final String expectedKey, expectedSub;
    public final int action;
    public final JSONObject profile;
    public final boolean registration;
    public final AlertDialog dialog;
    public final EditText passwordField;
    public final Runnable onDone;
    public final Button verifyButton;
    public final TextView statusText;
    public final ScrollView scrollView;
    public final Button submitButton, cancelButton;
    public final View[] views;
    public final String verifyEmail;
    public final EditText emailField;

    public SetupTask(Activity activity, String baseUrl, String email, String password, CheckBox consentBox, byte[] setupCode, String expectedKey, String expectedSub, int action, JSONObject profile, boolean registration, AlertDialog dialog, EditText passwordField, Runnable onDone, Button verifyButton, TextView statusText, ScrollView scrollView, Button submitButton, Button cancelButton, View[] views, String verifyEmail, EditText emailField) {
        this.activity = activity; this.baseUrl = baseUrl; this.email = email; this.password = password; this.consentBox = consentBox; this.setupCode = setupCode; this.expectedKey = expectedKey; this.expectedSub = expectedSub; this.action = action; this.profile = profile; this.registration = registration; this.dialog = dialog; this.passwordField = passwordField; this.onDone = onDone; this.verifyButton = verifyButton; this.statusText = statusText; this.scrollView = scrollView; this.submitButton = submitButton; this.cancelButton = cancelButton; this.views = views; this.verifyEmail = verifyEmail; this.emailField = emailField;
    }

    @Override
    public void run() {
        try {
            // Consent is true whenever a checkbox was supplied, whatever its checked state, so a
            // null consentBox sends false.
            boolean consent = consentBox != null;
            ApiClient.signInOrRegister(activity, baseUrl, email, password, consent, setupCode, expectedKey, expectedSub, action, profile);
            // Seeding needs both the caller's registration flag and a stored channel of "direct".
            // The channel is read only after signInOrRegister has returned.
            if (registration && "direct".equals(ApiClient.getMeetChannel(activity))) {
                JSONObject lease = ApiClient.getCachedLease(activity);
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
            activity.runOnUiThread(new DeferredAction(dialog, activity, passwordField, onDone, registration));
        } catch (Exception e) {
            // Errors from registration or preference access land here and go to ErrorDialogUpdater
            // with the email, password, verifyEmail and every dialog control.
            activity.runOnUiThread(new ErrorDialogUpdater(dialog, activity, e, passwordField, onDone, registration, email, verifyButton, password, statusText, scrollView, submitButton, cancelButton, views, verifyEmail, emailField));
        }
    }
}
