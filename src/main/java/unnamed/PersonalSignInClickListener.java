/*
 * Click listener that asks for confirmation before a personal-device sign-in. Its dialog has a
 * fixed title, and its message and confirm label depend on personal. When confirmed, it hands the
 * button, server and onConfirm on to a PersonalSignInConfirmListener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

public final class PersonalSignInClickListener implements View.OnClickListener {
    public final Activity activity;
    public final boolean personal;
    public final Button button;
    public final String server;
    public final Runnable onConfirm;

    public PersonalSignInClickListener(Activity activity, Button button, Runnable onConfirm, String server, boolean personal) {
        this.activity = activity;
        this.personal = personal;
        this.button = button;
        this.server = server;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(View view) {
        // Cancel only closes the dialog. In the personal case the confirm label itself carries the
        // 18-or-older declaration, so pressing it is the acknowledgement.
        new AlertDialog.Builder(this.activity).setTitle(AuthUtil.localize("Kişisel cihazla giriş", "Sign in with this personal device")).setMessage(this.personal ? AuthUtil.localize("Kişisel Tanışma hesabınıza giriş yapacaksınız. Tanışma 18 yaş ve üzeri içindir.", "Sign in to your personal Dating account. You must be 18 or older.") : AuthUtil.localize("Bu cihaz için onaylanan kişisel Sohbet hesabına giriş yapacaksınız.", "Sign in to the Chat account approved for this device.")).setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null).setPositiveButton(AuthUtil.localize(this.personal ? "18 yaşımı doldurdum, giriş yap" : "Giriş yap", this.personal ? "I am 18 or older, sign in" : "Sign in"), new PersonalSignInConfirmListener(this.activity, this.button, this.onConfirm, this.server, this.personal)).show();
    }
}
