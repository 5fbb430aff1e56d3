/*
 * Forgets the license dialog registered for an activity in ApiClient.accountDialogs once that
 * dialog closes. The entry is removed only while it still refers to this dialog, so a newer dialog
 * registered for the same activity keeps its entry.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface ignored) {
        WeakReference<AlertDialog> registered = ApiClient.accountDialogs.get(activity);
        if (registered != null && registered.get() == dialog) ApiClient.accountDialogs.remove(activity);
    }
}
