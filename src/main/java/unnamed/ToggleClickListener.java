/*
 * Handles clicks on a flag switch: it reverts the switch to the stored value, then turns the flag
 * off directly, or asks for confirmation before turning it on.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import org.quavoro.meet.MainActivity;
import org.quavoro.meet.MeetService;

public final class ToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Switch toggle;
    public final MeetSession store;
    public final String key;
    public final String title;
    public final String body;
    public ToggleClickListener(MainActivity activity,Switch toggle,MeetSession store,String key,String title,String body){
        this.activity=activity;
        this.toggle=toggle;
        this.store=store;
        this.key=key;
        this.title=title;
        this.body=body;
    }
    @Override
    public final void onClick(View target) {
        boolean checked = this.toggle.isChecked();
        // Resets the switch to the stored flag immediately, so the UI shows the real state until a
        // change succeeds; the clicked value is kept in checked.
        this.toggle.setChecked(store.isFlagSet(this.key));
        // Ignores the click if the activity has switched stores or checkChannel(false) fails.
        if (store != activity.store || !activity.checkChannel(false)) {
            return;
        }
        if (!checked) {
            // If setFlag returns false, nothing else happens and the screen is not refreshed.
            if (store.setFlag(this.key, false)) {
                // Turning off extendedDiscovery while still discoverable starts MeetService again
                // as a foreground service.
                if ("extendedDiscovery".equals(this.key) && store.isDiscoverable()) {
                    activity.startForegroundService(new Intent(activity, MeetService.class));
                }
                activity.refreshPanel();
                return;
            }
        } else if (!store.isDiscoverable()) {
            activity.showMessage(AuthUtil.localize("Önce Bluetooth görünürlüğünü açın.", "Turn on Bluetooth visibility first."));
        } else {
            // Enabling requires discoverability and an explicit Allow; the change is handed to
            // DialogActionListener, and Cancel leaves the flag unchanged.
            new AlertDialog.Builder(activity).setTitle(this.title).setMessage(this.body).setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null).setPositiveButton(AuthUtil.localize("İzin ver", "Allow"), new DialogActionListener(activity, store, this.key)).show();
        }
    }
}
