/*
 * Forwards a click to ApkUpdateChecker.saveDismissedVersion with the activity, server and version
 * code fixed at construction; the clicked view is ignored.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public final class DismissUpdateClickListener implements View.OnClickListener {
    public final int versionCode;

    public final Activity activity;
    public final String server;

    public DismissUpdateClickListener(Activity activity, String server, int versionCode) {
        this.activity = activity;
        this.server = server;
        this.versionCode = versionCode;
    }

    @Override
    public final void onClick(View view) {
        ApkUpdateChecker.saveDismissedVersion(activity, server, versionCode);
    }
}
