/*
 * target is cast to the type the action code expects: an Activity for 0, a Runnable for 1, an
 * AlertController for 2 and a CancellationSignal for any other code.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.widget.Toast;

/**
 * Dialog button handler whose action is chosen by mode: select the local server, run a
 * confirmed action, turn on SOS alert forwarding, or cancel an operation.
 */
public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogActionListener2(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (action) {
            case 2 -> {
                // Forwarding is turned on only when the service exists and has joined the
                // emergency network. The screen is refreshed in every case.
                AlertController controller = (AlertController) target;
                if (controller.service != null && controller.service.manager.active) {
                    controller.service.setForwarding(true);
                }
                controller.refreshState();
            }
            case 1 -> ((Runnable) target).run();
            case 0 -> {
                // Stores a fixed local server address through ApiClient.setServerAddress and
                // confirms with a short toast; a refusal's message is shown instead, as on Save.
                Activity activity = (Activity) target;
                try {
                    ApiClient.setServerAddress(activity, "http://127.0.0.1:8765");
                    Toast.makeText(activity, AuthUtil.localize("Yerel sunucu seçildi.", "Local server selected."), Toast.LENGTH_SHORT)
                            .show();
                } catch (IllegalArgumentException exception) {
                    Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Any code other than 0, 1 or 2 expects a CancellationSignal; a target of any other
            // type fails this cast.
            default -> ((CancellationSignal) target).cancel();
        }
    }
}
