/*
 * The "Switch account" button of the signed-in menu. It opens the sign-in form in the stored mode
 * with nothing prefilled; a successful sign-in there overwrites the stored account, and start runs
 * afterwards as for any other sign-in.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class SwitchAccountClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Runnable start;
    /**
     * Passed on as the form's action; the menu uses 1, the plain sign-in form.
     */
    public final int kind;

    public SwitchAccountClickListener(Activity activity, Runnable start, int kind) {
        this.activity = activity;
        this.start = start;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ApiClient.showAuthDialog(activity, start, kind, null, null);
    }
}
