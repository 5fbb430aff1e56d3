/*
 * Forwards a click to ApkUpdateChecker.saveDismissedVersion with the activity, payload and mode
 * fixed at construction; the clicked view is ignored.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class DismissUpdateClickListener implements View.OnClickListener {
    public final int mode;

    public final Activity activity;
    public final String payload;

    public DismissUpdateClickListener(Activity activity, String payload, int mode) {
        this.activity = activity;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        ApkUpdateChecker.saveDismissedVersion(activity, payload, mode);
    }
}
