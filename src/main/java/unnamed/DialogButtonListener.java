/*
 * Switches from the current auth dialog to another one. The dialog in dialogs[0] is dismissed
 * first. Kind 0 then opens the auth dialog in mode 3, and any other kind opens offline sign-in;
 * both pass the same onConfirm callback on. The one-slot array is read at click time, so whatever
 * dialog is stored there when the click happens is the one closed, and an empty slot is skipped.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final Runnable onConfirm;
    public final int kind;

    public final Activity activity;
    public final AlertDialog[] dialogs;

    public DialogButtonListener(AlertDialog[] dialogs, Activity activity, Runnable onConfirm, int kind) {
        this.kind = kind;
        this.dialogs = dialogs;
        this.activity = activity;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Dialog register = dialogs[0];
                if (register != null) register.dismiss();
                ApiClient.showAuthDialog(activity, onConfirm, 3, null, null);
                return;
            default:
                Dialog signIn = dialogs[0];
                if (signIn != null) signIn.dismiss();
                ApiClient.showOfflineSignIn(activity, onConfirm);
        }
    }
}
