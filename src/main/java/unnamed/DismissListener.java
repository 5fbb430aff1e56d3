/*
 * Calls ApiClient.clearActivity with the stored activity on every dismissal of the dialog,
 * whatever closed it.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;

    public DismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        ApiClient.clearActivity(activity);
    }
}
