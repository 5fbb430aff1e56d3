/*
 * Refreshes an enrollment dialog's purchase button from the denial reason and a session check, and
 * then opens the subscription URL when openBrowser is set.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class SubscriptionUpdater implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final String url;
    public final PeerSync subscriptions;
    public final Button buyButton;
    public final boolean openBrowser;
    public final TextView statusText;

    public SubscriptionUpdater(AlertDialog dialog, Activity activity, String url,
                               PeerSync subscriptions, Button buyButton, boolean openBrowser, TextView statusText) {
        this.dialog = dialog;
        this.activity = activity;
        this.url = url;
        this.subscriptions = subscriptions;
        this.buyButton = buyButton;
        this.openBrowser = openBrowser;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        PeerSync ephemeralKey = this.subscriptions;
        AlertDialog enrollmentDialog = this.dialog;
        // Does nothing once the dialog is closed or the activity is finishing or destroyed, so
        // late posts touch no dead views.
        if (!enrollmentDialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
        // Buying is offered only with a non-empty URL, a subscription_required denial and a
        // verifySession call that does not throw. The button also stays disabled while the
        // dialog's positive button is disabled.
        boolean purchasable = !url.isEmpty()
                && "subscription_required".equals(ApiClient.getDenialReason(activity));
        try {
            ephemeralKey.verifySession(activity);
        } catch (Exception offline) {
            purchasable = false;
        }
        buyButton.setVisibility(purchasable ? View.VISIBLE : View.GONE);
        buyButton.setEnabled(purchasable && enrollmentDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Without openBrowser, only the button is updated. With it, a disabled button shows an
        // unavailable message instead of opening the link, and a missing browser shows its own
        // message.
        if (!openBrowser) return;
        if (!buyButton.isEnabled()) statusText.setText(AuthUtil.localize(
                "Abonelik se\u00e7enekleri \u015fu an kullan\u0131lam\u0131yor.",
                "Subscription options are currently unavailable."));
        else try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            statusText.setText(AuthUtil.localize(
                    "Ba\u011flant\u0131y\u0131 a\u00e7mak i\u00e7in bir taray\u0131c\u0131 gerekiyor.",
                    "A browser is required to open this link."));
        }
    }
}
