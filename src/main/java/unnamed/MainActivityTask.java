/*
 * Runs one step of MainActivity tied to a string, chosen by kind. Kinds 0 and 1 open a fresh
 * thread with that peer and start the online refresh. Kinds 2 and 3 send a peer request, true or
 * false, over the Bluetooth session once checkChannel passes. Kind 4 shows the thread with
 * inThread false. Kind 5 reports a failed online refresh for a screen name. Kind 6 fetches an
 * update release and then posts kind 7 to the UI thread, which refreshes the notice view for the
 * same string.
 */
package unnamed;

import android.os.CancellationSignal;

import org.json.JSONArray;
import org.quavoro.meet.MainActivity;

/** Ana etkinlik için bir kişiye veya ekrana bağlı işleri yürütür. */
public final class MainActivityTask implements Runnable {
    public final String peer;
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, String peer, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.peer = peer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: activity.peerId = peer;
                activity.inThread = true;
                // The message list is reset so the earlier peer's messages are not shown while the
                // refresh runs.
                activity.messages = new JSONArray();
                activity.showThread();
                activity.startOnlineRefresh();
                return;
            case 1: activity.peerId = peer;
                activity.inThread = true;
                activity.messages = new JSONArray();
                activity.showThread();
                activity.startOnlineRefresh();
                return;
            case 2: try {
                    if (activity.checkChannel(false)) {
                        // A false result only adds a message; the thread is redrawn either way.
                        // Any exception in the branch, including one from checkChannel, becomes
                        // the generic Bluetooth message.
                        if (!activity.store.session.respond(peer, true))
                            activity.showMessage(LocalizedText.localize(
                                    "İşlem yapılamadı. Kişi yakında ve görünür olmalı.", "Couldn't complete the action. The other person needs to be nearby and visible."
                            ));
                        activity.showThread();
                    }
                } catch (Exception unused) {
                    activity.showMessage(LocalizedText.localize(
                            "Bluetooth işlemi tamamlanamadı.", "Couldn't complete the Bluetooth action."));
                }
                return;
            case 3: try {
                    if (activity.checkChannel(false)) {
                        if (!activity.store.session.respond(peer, false))
                            activity.showMessage(LocalizedText.localize(
                                    "İşlem yapılamadı. Kişi yakında ve görünür olmalı.", "Couldn't complete the action. The other person needs to be nearby and visible."
                            ));
                        activity.showThread();
                    }
                } catch (Exception unused) {
                    activity.showMessage(LocalizedText.localize(
                            "Bluetooth işlemi tamamlanamadı.", "Couldn't complete the Bluetooth action."));
                }
                return;
            case 4: activity.peerId = peer;
                activity.inThread = false;
                activity.showThread();
                return;
            case 5: final String screen = peer;
                // refreshing is cleared whether or not a message is shown. The message appears
                // only if the activity is resumed, not destroyed, and still on the screen that
                // started the refresh. For example, a refresh started on one screen that fails
                // after the user has moved elsewhere stays silent.
                activity.refreshing = false;
                if (activity.resumed && !activity.isDestroyed()
                        && activity.screen.equals(screen))
                    activity.showMessage(LocalizedText.localize(
                            "İnternetli liste yenilenemedi. Yerel bağlantıyı kontrol edin.",
                            "Couldn't refresh the online list. Check your connection."));
                return;
            // The fetch runs on whatever thread runs this task, and only the follow-up moves to
            // the UI thread. Any failure skips the notice update without a message, and the fresh
            // CancellationSignal is never cancelled here.
            case 6: try {
                    ApkUpdateChecker.fetchUpdateRelease(
                            activity.getApplicationContext(), peer, new CancellationSignal()
                    );
                    activity.runOnUiThread(new MainActivityTask(activity, peer, 7));
                } catch (Exception ignored) {
                }
                return;
            default: ApkUpdateChecker.refreshNoticeView(activity, peer);
        }
    }
}
