/*
 * Runs on ApiClient.networkExecutor to find the checkout link for the license dialog. The
 * subscription config from PeerSync.fetchControl goes through CheckoutUrls; any failure gives an
 * empty link. SubscriptionUpdater then applies the result on the UI thread, opening the link when
 * openBrowser is set.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

public final class DialogUpdateTask implements Runnable {
    public final Activity activity;
    public final PeerSync sync;
    public final AlertDialog dialog;
    public final Button button;
    public final boolean openBrowser;
    public final TextView statusText;

    public DialogUpdateTask(Activity activity, PeerSync sync, AlertDialog dialog, Button button, boolean openBrowser, TextView statusText) {
        this.activity = activity;
        this.sync = sync;
        this.dialog = dialog;
        this.button = button;
        this.openBrowser = openBrowser;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        String url = "";
        try {
            url = CheckoutUrls.buildCheckoutUrl(sync.fetchControl(activity));
        } catch (Exception ignored) {
            // An empty link keeps the purchase button hidden.
        }
        activity.runOnUiThread(new SubscriptionUpdater(dialog, activity, url, sync, button, openBrowser, statusText));
    }
}
