/*
 * Dialog item listener that queues a "report" action for a peer, mapping item index 0, 1 or 2 to
 * abuse, spam or other; any other index throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import android.content.DialogInterface;

import org.quavoro.meet.MainActivity;

public final class ReportClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean isBle;
    public final String peerId;

    public ReportClickListener(MainActivity mainActivity, boolean z, String str) {
        this.activity = mainActivity;
        this.isBle = z;
        this.peerId = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = !isBle ? "ble:" + peerId : peerId;
        this.activity.queueAction("report", str, new String[]{"abuse", "spam", "other"}[i]);
    }
}
