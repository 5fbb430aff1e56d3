/*
 * Wires up the sign-in form once it is shown, since getButton returns the dialog's buttons only
 * after show. The positive button gets a SignInClickListener holding every field of the form, so
 * pressing it validates and submits instead of closing the dialog. The keyboard's done key on the
 * last text field presses the same button. The setup-code form signs in without the age box: the
 * box is hidden there and SignInClickListener receives none, so the sign-in goes to the control
 * login.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public final class SignUpShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final boolean setupSignIn;
    public final EditText setupCode;
    public final EditText password;
    public final Activity activity;
    public final EditText email;
    public final boolean register;
    public final EditText nickname;
    public final EditText code;
    public final String verifyEmail;
    public final Spinner profileLabel;
    public final String[] imageBase64;
    public final CheckBox adult;
    public final TextView statusText;
    public final ScrollView scroll;
    public final View[] fieldViews;
    public final String expectedBase;
    public final String expectedKey;
    public final String expectedSub;
    public final int action;
    public final Runnable start;
    public final Button verifyButton;

    public SignUpShowListener(AlertDialog dialog, boolean setupSignIn, EditText setupCode, EditText password,
            Activity activity, EditText email, boolean register, EditText nickname, EditText code,
            String verifyEmail, Spinner profileLabel, String[] imageBase64, CheckBox adult,
            TextView statusText, ScrollView scroll, View[] fieldViews, String expectedBase,
            String expectedKey, String expectedSub, int action, Runnable start, Button verifyButton) {
        this.dialog = dialog;
        this.setupSignIn = setupSignIn;
        this.setupCode = setupCode;
        this.password = password;
        this.activity = activity;
        this.email = email;
        this.register = register;
        this.nickname = nickname;
        this.code = code;
        this.verifyEmail = verifyEmail;
        this.profileLabel = profileLabel;
        this.imageBase64 = imageBase64;
        this.adult = adult;
        this.statusText = statusText;
        this.scroll = scroll;
        this.fieldViews = fieldViews;
        this.expectedBase = expectedBase;
        this.expectedKey = expectedKey;
        this.expectedSub = expectedSub;
        this.action = action;
        this.start = start;
        this.verifyButton = verifyButton;
    }

    @Override
    public final void onShow(DialogInterface di) {
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (setupSignIn) adult.setVisibility(View.GONE);
        // The verify email, if any, marks an existing account, so the password rules for new
        // accounts are not applied to it.
        positive.setOnClickListener(new SignInClickListener(positive, activity, email, password, register,
                nickname, code, verifyEmail, profileLabel, imageBase64, setupSignIn ? null : adult,
                setupSignIn, setupCode, statusText, scroll, negative, fieldViews, dialog, expectedBase,
                expectedKey, expectedSub, action, start, verifyButton));
        (setupSignIn ? setupCode : password).setOnEditorActionListener(new EditorActionClickListener(positive));
    }
}
