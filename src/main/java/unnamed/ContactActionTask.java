/*
 * Performs one peer action chosen by mode: 0 sends a hello, 1 accepts a request, 2 declines one,
 * and any other mode opens a report-reason picker. When online, the action goes to
 * activity.runServerRequest as a PeerRequestTask, with a MainActivityAction of code 3 to run
 * afterward. When offline, accept and decline go through activity.store.session, but only after
 * checkChannel(false) succeeds. Each branch copies the fields into locals and reads the activity's
 * hellos, store and session when the task runs, not when it was built.
 */
package unnamed;

import android.app.AlertDialog;

import org.quavoro.meet.MainActivity;

/**
 * Runs a hello, accept, decline or report action for one peer, over the server when online
 * and over Bluetooth otherwise.
 */
public final class ContactActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean online;
    public final String peer;

    public ContactActionTask(MainActivity activity, boolean online, String peer, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.online = online;
        this.peer = peer;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Any mode other than 0, 1 or 2 lands here. The picker lists Harassment, Spam and
            // Other in that order, and ReportClickListener handles the tapped item with the same
            // activity, online flag and peer.
            default -> {
                MainActivity activity = this.activity;
                boolean online = this.online;
                String target = this.peer;
                new AlertDialog.Builder(activity)
                        .setTitle(AuthUtil.localize("Şikâyet nedeni", "Reason for reporting"))
                        .setItems(new String[]{AuthUtil.localize("Taciz", "Harassment"), "Spam", AuthUtil.localize("Diğer", "Other")},
                                new ReportClickListener(activity, online, target))
                        .show();
            }
            case 1 -> {
                MainActivity activity = this.activity;
                boolean online = this.online;
                String target = this.peer;
                // Accept passes true as the flag, both to PeerRequestTask and to session.respond;
                // the decline branch below is the same except that it passes false.
                if (online) {
                    activity.runServerRequest(new PeerRequestTask(target, true, activity.store, "respond"),
                            new MainActivityAction(activity, 3));
                } else try {
                    // When checkChannel(false) returns false, nothing is sent and no message is
                    // shown here. When respond returns false, the failure message is shown, and
                    // showThread is still called in both cases.
                    if (activity.checkChannel(false)) {
                        if (!activity.store.session.respond(target, true)) {
                            activity.showMessage(AuthUtil.localize("İşlem yapılamadı. Kişi yakında ve görünür olmalı.", "Couldn't complete the action. The other person needs to be nearby and visible."));
                        }
                        activity.showThread();
                    }
                } catch (Exception e) {
                    activity.showMessage(AuthUtil.localize("Bluetooth işlemi tamamlanamadı.", "Couldn't complete the Bluetooth action."));
                }
            }
            case 2 -> {
                MainActivity activity = this.activity;
                boolean online = this.online;
                String target = this.peer;
                if (online) {
                    activity.runServerRequest(new PeerRequestTask(target, false, activity.store, "respond"),
                            new MainActivityAction(activity, 3));
                } else try {
                    if (activity.checkChannel(false)) {
                        if (!activity.store.session.respond(target, false)) {
                            activity.showMessage(AuthUtil.localize("İşlem yapılamadı. Kişi yakında ve görünür olmalı.", "Couldn't complete the action. The other person needs to be nearby and visible."));
                        }
                        activity.showThread();
                    }
                } catch (Exception e) {
                    activity.showMessage(AuthUtil.localize("Bluetooth işlemi tamamlanamadı.", "Couldn't complete the Bluetooth action."));
                }
            }
            case 0 -> {
                MainActivity activity = this.activity;
                boolean online = this.online;
                String target = this.peer;
                // Only one hello may wait for a reply at a time.
                boolean pending = false;
                // The loop stops at the first entry whose state is incoming or outgoing. Any other
                // state, or a missing one that optString reads as empty, leaves pending false, and
                // so does an empty hellos array.
                for (int i = 0; i < activity.peers.length() && !pending; i++) {
                    String state = activity.peers.optJSONObject(i).optString("state");
                    pending = state.equals("incoming") || state.equals("outgoing");
                }
                if (!pending) {
                    DirectMeshSession session = activity.store.session;
                    // Both the server list and the local session must show no waiting hello. A
                    // null session counts as none, so in that case the list alone decides.
                    if (session == null || !session.hasOutgoing()) {
                        // Offline, the hello goes to activity.runAction as a RelayDiagnosticsTask
                        // for the target. Online, it is a PeerRequestTask with a null flag and the
                        // request name hello.
                        if (!online) {
                            activity.runAction(new RelayDiagnosticsTask(activity, target));
                        } else {
                            activity.runServerRequest(new PeerRequestTask(target, null, activity.store, "hello"),
                                    new MainActivityAction(activity, 3));
                        }
                        // Returning here skips the warning below, so the warning is reached only
                        // when a waiting hello was found in either place.
                        return;
                    }
                }
                activity.showMessage(AuthUtil.localize("Zaten yanıt bekleyen bir selamınız var.", "You already have a hello waiting for a reply."));
            }
        }
    }
}
