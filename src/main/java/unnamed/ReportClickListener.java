/*
 * Dialog item listener that queues a "report" action for a peer, mapping item index 0, 1 or 2 to
 * abuse, spam or other; any other index throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import android.content.DialogInterface;

import org.quavoro.meet.MainActivity;

public final class ReportClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean online;
    public final String peerId;

    public ReportClickListener(MainActivity activity, boolean online, String peerId) {
        this.activity = activity;
        this.online = online;
        this.peerId = peerId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String target = !online ? "ble:" + peerId : peerId;
        this.activity.queueAction("report", target, new String[]{"abuse", "spam", "other"}[which]);
    }
}
