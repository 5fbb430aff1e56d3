/*
 * Handles one of four button actions, chosen by kind: toggle an advanced-settings panel, replace
 * an open dialog with the server-address dialog (two variants), or start a network task. The
 * second constructor fixes kind 3 for a button and its activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final KeyEvent.Callback view;
    public final int kind;

    /**
     * target and view mean different things per kind, and onClick casts them accordingly.
     */
    public ActionClickListener(Object target, KeyEvent.Callback view, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
    }

    public ActionClickListener(Button button, Activity activity) {
        this.kind = 3;
        this.view = button;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        KeyEvent.Callback output = this.view;
        switch (kind) {
            case 0:
                LinearLayout box = (LinearLayout) target;
                TextView btn = (Button) output;
                // Anything not VISIBLE, including INVISIBLE, becomes VISIBLE; a visible panel
                // becomes GONE, and the arrow label follows the new state.
                boolean visible = box.getVisibility() != View.VISIBLE;
                box.setVisibility(visible ? View.VISIBLE : View.GONE);
                btn.setText(visible
                    ? AuthUtil.localize("Gelişmiş ayarlar ▾", "Advanced settings ▾")
                    : AuthUtil.localize("Gelişmiş ayarlar ▸", "Advanced settings ▸"));
                return;
            case 1:
                // The one-element array lets this listener exist before the dialog it closes; an
                // empty slot only opens the new dialog.
                AlertDialog[] holder = (AlertDialog[]) target;
                Activity act = (Activity) output;
                Dialog shown = holder[0];
                if (shown != null) shown.dismiss();
                ApiClient.showServerAddressDialog(act);
                return;
            case 2:
                AlertDialog serverDlg = (AlertDialog) target;
                Activity a = (Activity) output;
                serverDlg.dismiss();
                ApiClient.showServerAddressDialog(a);
                return;
            default:
                Button button = (Button) output;
                Activity activity = (Activity) target;
                // The button is disabled before the task is queued, so repeated taps don't queue
                // duplicates; this listener never enables it again.
                button.setEnabled(false);
                ApiClient.networkExecutor.execute(new DispatchRunnable(activity, button, 2));
        }
    }
}
