/*
 * Wires up the dialog once it is shown, since getButton returns the positive (-1) and negative
 * (-2) buttons only after show. The invite button is disabled, and a DialogUpdateTask starts on
 * the network executor with the same dialog, button and status view. The invite button then gets
 * its own click listener. The positive button gets a listener that replaces the default one, so
 * pressing it no longer dismisses the dialog by itself.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogShowListener
implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final PeerSync controller;
    public final Button inviteButton;
    public final TextView statusView;
    public final EditText codeInput;
    public final Runnable onSuccess;

    public DialogShowListener(AlertDialog dialog, Activity activity, PeerSync controller, Button inviteButton, TextView statusView, EditText codeInput, Runnable onSuccess) {
        this.dialog = dialog;
        this.activity = activity;
        this.controller = controller;
        this.inviteButton = inviteButton;
        this.statusView = statusView;
        this.codeInput = codeInput;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onShow(DialogInterface di) {
        AlertDialog d = this.dialog;
        Button positive = d.getButton(-1);
        Button negative = d.getButton(-2);
        Button inviteButton = this.inviteButton;
        inviteButton.setEnabled(false);
        Activity act = this.activity;
        PeerSync sync = this.controller;
        TextView statusView = this.statusView;
        ApiClient.networkExecutor.execute(new DialogUpdateTask(act, sync, d, inviteButton, false, statusView));
        inviteButton.setOnClickListener(new DialogClickListener(act, sync, d, inviteButton, statusView));
        // The code input and the onSuccess callback reach only this listener. It also gets both
        // dialog buttons and the invite button, so it can change their state.
        positive.setOnClickListener(new LicenseSubmitListener(this.codeInput, statusView, positive, negative, inviteButton, d, act, sync, this.onSuccess));
    }
}
