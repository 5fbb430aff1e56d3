/*
 * Handles a dialog button by disabling the given Button at once, then running the action on
 * ApiClient.networkExecutor through a DeferredAction. The DeferredAction receives the
 * activity, the button, the server address and the adult flag.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

public final class PersonalSignInConfirmListener implements DialogInterface.OnClickListener {
    public final Button button;
    public final Activity activity;
    public final String server;
    public final boolean adult;
    public final Runnable action;

    public PersonalSignInConfirmListener(Activity activity, Button button, Runnable action, String server, boolean adult) {
        this.button = button;
        this.activity = activity;
        this.server = server;
        this.adult = adult;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Disabling the button before queueing stops repeated taps from submitting the action
        // twice.
        this.button.setEnabled(false);
        ApiClient.networkExecutor.execute(new DeferredAction(this.activity, this.button, this.action, this.server, this.adult));
    }
}
