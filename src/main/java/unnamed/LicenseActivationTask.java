/*
 * Runs off the UI thread to redeem a license key. When session.fetchControl returns a value, it
 * posts the key and a "redeem" device proof to the control endpoint, then refreshes the session
 * under ApiClient.lock. In every case it then requires a valid lease. It posts UiTask2 on
 * success, or LicenseErrorTask with the exception.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

// Redeems a license key in the background and reports the result on the UI thread.
public final class LicenseActivationTask implements Runnable {
    public final Activity activity; public final PeerSync session; public final String key; public final AlertDialog dialog;
    public final EditText input; public final Runnable onSuccess; public final TextView statusView; public final Button primaryButton, secondaryButton, closeButton;

    public LicenseActivationTask(Activity activity, PeerSync session, String key, AlertDialog dialog, EditText input, Runnable onSuccess, TextView statusView, Button primaryButton, Button secondaryButton, Button closeButton) {
        this.activity = activity; this.session = session; this.key = key; this.dialog = dialog; this.input = input; this.onSuccess = onSuccess; this.statusView = statusView; this.primaryButton = primaryButton; this.secondaryButton = secondaryButton; this.closeButton = closeButton;
    }

    @Override
    public void run() {
        Activity activity = this.activity; PeerSync session = this.session; String key = this.key; AlertDialog dialog = this.dialog; EditText input = this.input; Runnable onSuccess = this.onSuccess; TextView statusView = this.statusView; Button primaryButton = this.primaryButton; Button secondaryButton = this.secondaryButton; Button closeButton = this.closeButton;
        try {
            // A null from fetchControl skips the redeem request, and the outcome then rests only
            // on an existing lease.
            if (session.fetchControl(activity) != null) {
                // verifySession runs before each read of the pairCooldowns and peerRecords fields, which
                // serve as base URL and token. They are read again after the request rather than
                // reused.
                session.verifySession(activity); String base = (String) session.pairCooldowns, token = (String) session.peerRecords;
                ApiClient.requestJson(base, "/v1/control/whop", new JSONObject()
                        .put("app", "android_meet").put("licenseKey", key)
                        .put("device_proof", ApiClient.buildDeviceProof(activity, base, token, "redeem")), token);
                session.verifySession(activity); base = (String) session.pairCooldowns; String nonce = (String) session.owner; token = (String) session.peerRecords;
                // The refresh runs while holding ApiClient.lock, so it cannot overlap other code
                // synchronized on that lock.
                synchronized (ApiClient.lock) { ApiClient.refreshSession(activity, base, nonce, token); }
            }
            session.verifySession(activity);
            // This message reaches LicenseErrorTask through the catch below, like any other
            // failure.
            if (!ApiClient.hasValidLease(activity)) throw new IllegalStateException(Localized.text("Bu uygulama için lisans etkinleştirme kapalı.", "License activation is unavailable for this app."));
            activity.runOnUiThread(new UiTask2(dialog, activity, session, input, onSuccess, 1));
        } catch (Exception e) {
            activity.runOnUiThread(new LicenseErrorTask(dialog, statusView, e, primaryButton, secondaryButton, input, closeButton));
        }
    }
}
