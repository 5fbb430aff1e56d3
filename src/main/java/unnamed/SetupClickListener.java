/*
 * Dialog button handler with two modes, picked by the constructor that was used. Mode 0 imports an
 * offline sign-in package: it parses the JSON text and checks the entered setup code against the
 * hash sha256Key gives for the package key. It then checks that key against the issuer this device
 * already holds for the server, stores the account, key and ticket, and reports back through
 * postToMain. Mode 1 passes a URL and file to the APK installer and shows an alert on failure. The
 * fields are typed Object because each mode stores different kinds.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.quavoro.common.BuildConfig;

public final class SetupClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final Object source;
    public final Object target;
    public final Object listener;

    public SetupClickListener(EditText source, EditText target, Activity activity, Runnable listener) {
        this.mode = 0;
        this.source = source;
        this.target = target;
        this.activity = activity;
        this.listener = listener;
    }

    public SetupClickListener(Activity activity, String source, File target, ApkRelease listener) {
        this.mode = 1;
        this.activity = activity;
        this.source = source;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                EditText sourceEt = (EditText) source;
                EditText targetEt = (EditText) target;
                Activity activity = this.activity;
                Runnable event = (Runnable) listener;
                try {
                    String raw = sourceEt.getText().toString();
                    // Caps the pasted text at 16384 characters before any JSON parsing is tried.
                    if (raw.length() > 16384) throw new Exception(AuthUtil.localize("Paket \u00e7ok b\u00fcy\u00fck.",
                            "The package is too large."));
                    JSONObject package_ = new JSONObject(raw);
                    String sessionKey = package_.getString("key");
                    byte[] requiredHash = ApiClient.sha256Key(sessionKey);
                    byte[] enteredHash = ApiClient.parseSetupCode(targetEt.getText().toString());
                    // MessageDigest.isEqual compares in time that does not depend on where the
                    // bytes first differ.
                    if (!MessageDigest.isEqual(enteredHash, requiredHash))
                        throw new Exception(AuthUtil.localize("Kurulum kodu e\u015fle\u015fmedi.",
                                "The setup code did not match."));
                    // The class lock keeps the preference reads and the commit below together, so
                    // two imports cannot interleave.
                    synchronized (ApiClient.class) {
                        SharedPreferences p = ApiClient.getPrefs(activity, "android_meet");
                        String base = AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL);
                        // Uses the issuer stored for this server. When there is none, the stored
                        // key is the fallback only if the pilot server is selected; otherwise the
                        // value is empty.
                        String issuer = p.getString("issuer.".concat(base),
                                ApiClient.isPilotServerSelected(activity)
                                        ? p.getString("key", "") : "");
                        // With no issuer on record, only a package whose key hash equals the
                        // built-in code is accepted.
                        if (issuer.isEmpty() && !MessageDigest.isEqual(
                                ApiClient.parseSetupCode("f09c35f018195e02bbc827d805d249bbb9ad9603710ffbbf1ed56809fd9776e4"),
                                requiredHash))
                            throw new Exception(AuthUtil.localize("\u00d6nce hesap sunucusunu \u00e7evrimi\u00e7i do\u011frulay\u0131n.",
                                    "Verify the account server online first."));
                        // With an issuer on record, the package key must hash to the same value as
                        // the issuer, so a package made for another server is refused.
                        if (!issuer.isEmpty() && !MessageDigest.isEqual(
                                ApiClient.sha256Key(issuer), requiredHash))
                            throw new Exception(AuthUtil.localize("Farkl\u0131 bir sunucu i\u00e7in Di\u011fer se\u00e7enekler i\u00e7inden Kurulum koduyla giri\u015f se\u00e7ene\u011fini kullan\u0131n.",
                                    "For a different server, open More options and select Sign in with a setup code."));
                        // Writes account, key and ticket, sets base and removes both bearer
                        // entries. commit is synchronous, and a false result becomes an error.
                        if (!ApiClient.buildSessionEditor(activity,
                                        package_.getString("account"), sessionKey,
                                        package_.getString("ticket"))
                                .putString("base", base).remove("bearer")
                                .remove("bearer_enc").commit())
                            throw new Exception(AuthUtil.localize("Paket bu cihaza kaydedilemedi.",
                                    "Could not save the package on this device."));
                    }
                    // Success and failure both go through postToMain with the same Runnable, so
                    // the caller is notified either way.
                    ApiClient.postToMain(activity, event,
                            AuthUtil.localize("\u00c7evrimd\u0131\u015f\u0131 giri\u015f haz\u0131r.",
                                    "Offline sign-in is ready."));
                } catch (Exception error) {
                    // Every exception ends here, JSON errors such as a missing "key", "account" or
                    // "ticket" included, with its message appended.
                    ApiClient.postToMain(activity, event,
                            AuthUtil.localize("Paket kabul edilmedi. ", "Package rejected. ") + error.getMessage());
                }
                return;
            }
            default: {
                Activity activity = this.activity;
                String url = (String) source;
                File file = (File) target;
                ApkRelease release = (ApkRelease) listener;
                try {
                    ApkUpdateChecker.installApk(activity, url, file, release);
                } catch (Exception error) {
                    // Falls back to a generic installer message when the exception carries none.
                    ApkUpdateChecker.showAlert(activity,
                            error.getMessage() == null
                                    ? AuthUtil.localize("Android kurulum ekran\u0131 a\u00e7\u0131lamad\u0131.",
                                            "Could not open the Android installer.")
                                    : error.getMessage());
                }
                return;
            }
        }
    }
}
