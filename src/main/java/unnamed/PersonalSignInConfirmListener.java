/*
 * Handles a dialog button by disabling the given Button at once, then running the action on
 * ApiClient.networkExecutor through a DeferredAction. The DeferredAction receives the
 * activity, the button, the label and the enabledAfter flag.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

public final class PersonalSignInConfirmListener implements DialogInterface.OnClickListener {
    public final Button button;
    public final Activity activity;
    public final String label;
    public final boolean enabledAfter;
    public final Runnable action;

    public PersonalSignInConfirmListener(Activity activity, Button button, Runnable action, String label, boolean enabledAfter) {
        this.button = button;
        this.activity = activity;
        this.label = label;
        this.enabledAfter = enabledAfter;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Button button = this.button;
        // Disabling the button before queueing stops repeated taps from submitting the action
        // twice.
        button.setEnabled(false);
        ApiClient.networkExecutor.execute(new DeferredAction(this.activity, button, this.action, this.label, this.enabledAfter));
    }
}
