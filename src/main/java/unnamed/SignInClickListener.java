/*
 * Handles the sign-in or registration submit button. It validates the form on the UI thread and
 * shows the first error in the status text. When the form is valid, it shows a progress message
 * and disables both buttons, every form row and dialog cancelling. It then hands all form values
 * and widgets to a SetupTask on the network executor. The constructor only stores the dialog's
 * widgets and settings for later use.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public final class SignInClickListener implements View.OnClickListener {
    public final Button submitButton;
    public final Activity activity;
    public final EditText emailField;
    public final EditText passwordField;
    public final boolean createAccount;
    public final EditText nicknameField;
    public final EditText codeField;
    public final String verifyEmail;
    public final Spinner genderSpinner;
    public final String[] avatarHolder;
    public final CheckBox ageCheckBox;
    public final boolean useSetupCode;
    public final EditText setupCodeField;
    public final TextView statusText;
    public final ScrollView scrollView;
    public final Button secondaryButton;
    public final View[] views;
    public final AlertDialog dialog;
    public final String expectedBase;
    public final String expectedKey;
    public final String expectedSub;
    public final int action;
    public final Runnable onDone;
    public final Button verifyButton;

    public SignInClickListener(Button submitButton, Activity activity, EditText emailField,
                        EditText passwordField, boolean createAccount, EditText nicknameField,
            EditText codeField, String verifyEmail, Spinner genderSpinner,
            String[] avatarHolder, CheckBox ageCheckBox, boolean useSetupCode,
            EditText setupCodeField, TextView statusText, ScrollView scrollView,
            Button secondaryButton, View[] views, AlertDialog dialog, String expectedBase,
            String expectedKey, String expectedSub, int action, Runnable onDone,
            Button verifyButton) {
        this.submitButton = submitButton;
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.createAccount = createAccount;
        this.nicknameField = nicknameField;
        this.codeField = codeField;
        this.verifyEmail = verifyEmail;
        this.genderSpinner = genderSpinner;
        this.avatarHolder = avatarHolder;
        this.ageCheckBox = ageCheckBox;
        this.useSetupCode = useSetupCode;
        this.setupCodeField = setupCodeField;
        this.statusText = statusText;
        this.scrollView = scrollView;
        this.secondaryButton = secondaryButton;
        this.views = views;
        this.dialog = dialog;
        this.expectedBase = expectedBase;
        this.expectedKey = expectedKey;
        this.expectedSub = expectedSub;
        this.action = action;
        this.onDone = onDone;
        this.verifyButton = verifyButton;
    }

    @Override
    public final void onClick(View view) {
        // The button is disabled below while a request runs, so repeated taps during that time do
        // nothing.
        if (!submitButton.isEnabled()) {
            return;
        }

        InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
        if (manager != null) {manager.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);}
        // The email is trimmed, but the password is kept exactly as typed, so leading or trailing
        // spaces count as part of it.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String status;
        JSONObject profile = new JSONObject();
        byte[] setupCode;
        try {
            // Blank email or password is rejected for both sign-in and registration.
            if (email.isEmpty() || password.isEmpty())
                throw new IllegalArgumentException(AuthUtil.localize("E-posta ve parolan\u0131z\u0131 yaz\u0131n.",
                        "Enter your email and password."));

            if (createAccount) {
                // Only requires an '@' after the first character: "@x" and "ab" fail, while "a@"
                // passes.
                if (email.indexOf('@') <= 0)
                    throw new IllegalArgumentException(AuthUtil.localize("Ge\u00e7erli bir e-posta adresi girin.",
                            "Enter a valid email address."));
                // Runs of whitespace collapse to one space before the 2–24 length check, so "Al
                // Bo" counts as 5 characters.
                String nickname = nicknameField.getText().toString().trim()
                        .replaceAll("\\s+", " ");
                if (nickname.length() < 2 || nickname.length() > 24)
                    throw new IllegalArgumentException(AuthUtil.localize("Takma ad 2\u201324 karakter olmal\u0131.",
                            "Use 2\u201324 characters for your nickname."));
                String verifyCode = codeField.getText().toString().trim();
                // Requires exactly six ASCII digits.
                if (!verifyCode.matches("[0-9]{6}"))
                    throw new IllegalArgumentException(AuthUtil.localize("E-postan\u0131za gelen 6 haneli kodu yaz\u0131n. Kod gelmediyse \"Do\u011frulama kodu g\u00f6nder\"e dokunun.",
                            "Enter the 6-digit code from your email. If it has not arrived, tap \u201cSend verification code\u201d."));
                // Password strength is checked only when no existing account is being verified.
                if (verifyEmail == null) {
                    // Length is counted in code points, so a character outside the BMP counts
                    // once; the letter and digit tests look at single chars.
                    int codePoints = password.codePointCount(0, password.length());
                    boolean hasLetter = false;
                    boolean hasDigit = false;
                    for (int i = 0; i < password.length(); i++) {
                        char c = password.charAt(i);
                        if (Character.isLetter(c)) hasLetter = true;
                        if (Character.isDigit(c)) hasDigit = true;
                    }
                    // For example, "abcdefg1" passes (8 long, with a letter and a digit), while
                    // "abcdefgh" fails because it has no digit.
                    if (codePoints < 8 || codePoints > 64 || !hasLetter || !hasDigit)
                        throw new IllegalArgumentException(AuthUtil.localize("Parola: en az 8 karakter, i\u00e7inde en az bir harf ve bir rakam olsun (en fazla 64).",
                                "Use 8\u201364 characters, including at least one letter and one number."));
                }
                profile.put("nickname", nickname).put("code", verifyCode);
                // Position 0 sends no gender; 1 and 2 map to male and female, and any later
                // position sends an empty string.
                if (genderSpinner.getSelectedItemPosition() > 0) {
                    int selectPos = genderSpinner.getSelectedItemPosition();
                    profile.put("gender", selectPos == 1 ? "male"
                            : selectPos == 2 ? "female" : "");
                }
                // avatarHolder[0] must be non-null here; an empty value leaves avatar out of the
                // profile.
                if (!avatarHolder[0].isEmpty()) profile.put("avatar", avatarHolder[0]);
            }
            // Whenever the box exists, it must be ticked, for both sign-in and registration.
            if (ageCheckBox != null && !ageCheckBox.isChecked())
                throw new IllegalArgumentException(AuthUtil.localize("Giri\u015f i\u00e7in 18 ya\u015f\u0131n\u0131z\u0131 doldurdu\u011funuzu onaylay\u0131n.",
                        "You must be 18 or older to sign in. Confirm your age to continue."));

            // null when not using setup code
            if (useSetupCode) setupCode = ApiClient.parseSetupCode(setupCodeField.getText().toString());
            else setupCode = null;
        } catch (Exception error) {
            // Validation messages from IllegalArgumentException or IllegalStateException are shown
            // as written; any other exception type gets the generic connection-settings message.
            String message = (error instanceof IllegalArgumentException)
                    || (error instanceof IllegalStateException) ? error.getMessage()
                    : AuthUtil.localize("Hesap sunucusunun ba\u011flant\u0131 ayar\u0131 do\u011frulanamad\u0131.",
                            "Could not verify the account server\u2019s connection settings.");
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
            // Posting defers the DispatchRunnable until the current UI work has finished, after the new
            // text is set.
            statusText.post(new DispatchRunnable(scrollView, statusText, 3));
            return;
        }
        status = createAccount
                ? AuthUtil.localize("Hesab\u0131n\u0131z a\u00e7\u0131l\u0131yor\u2026", "Creating your account\u2026")
                : AuthUtil.localize("Giri\u015f yap\u0131l\u0131yor\u2026", "Signing in\u2026");
        statusText.setText(status);
        statusText.setVisibility(View.VISIBLE);
        statusText.post(new DispatchRunnable(scrollView, statusText, 3));
        // Submit and secondary buttons are disabled together so neither can start a second
        // request; null entries in views are skipped.
        View[] pair = new View[2];
        pair[0] = submitButton;
        pair[1] = secondaryButton;
        for (View v : pair) {v.setEnabled(false);}
        for (View row : views) {
            if (row != null) row.setEnabled(false);
        }
        // The dialog cannot be dismissed while the request is in flight.
        dialog.setCancelable(false);
        // All network work runs on the shared executor, so onClick returns at once; SetupTask
        // receives every form value and widget reference gathered above.
        ApiClient.networkExecutor.execute(
                new SetupTask(activity, expectedBase, email, password, ageCheckBox, setupCode, expectedKey, expectedSub,
                        action, profile, createAccount, dialog, passwordField,
                        onDone, verifyButton, statusText, scrollView, submitButton, secondaryButton, views,
                        verifyEmail, emailField));
    }
}
