/*
 * Carries out one of two chat-screen taps for a peer. Which one is fixed by the constructor: the
 * EditText constructor sends a message and the Runnable constructor blocks the peer. The payload
 * field holds the EditText or the success callback to match, and sendTap or blockTap casts it
 * back.
 */
package unnamed;

import android.content.Intent;
import android.widget.EditText;

import java.util.Collections;

import org.quavoro.meet.MainActivity;
import org.quavoro.meet.MeetService;

/**
 * Sends a typed chat message (mode 0) or blocks a peer (mode 1), through the server when
 * remote and on the device otherwise.
 */
public final class SendOrBlockTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;
    public final boolean remote;
    public final String peerId;

    public SendOrBlockTask(MainActivity activity, EditText payload, boolean remote, String peerId) {
        mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.remote = remote;
        this.peerId = peerId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> sendTap();
            default -> blockTap();
        }
    }

    public SendOrBlockTask(MainActivity activity, boolean remote, String peerId, Runnable payload) {
        mode = 1;
        this.activity = activity;
        this.remote = remote;
        this.peerId = peerId;
        this.payload = payload;
    }

    private void sendTap() {
        EditText input = (EditText) payload;
        boolean online = remote;
        String message = input.getText().toString().trim();
        // Blank or whitespace-only text sends nothing and leaves the input untouched.
        if (message.isEmpty()) return;
        if (online) {
            // Online, the message goes as a PresenceOrChatTask in chat mode 1, with a
            // DispatchRunnable of code 8 that holds the input as the follow-up. Offline, the text
            // goes to activity.runAction through a SelfieSubmitter.
            activity.runServerRequest(new PresenceOrChatTask(activity.store, peerId, message, 1), new DispatchRunnable(activity, input, 8));
        } else {
            activity.runAction(new SelfieSubmitter(activity, peerId, message));
        }
    }

    private void blockTap() {
        boolean online = remote;
        Runnable success = (Runnable) payload;
        try {
            // Online, the block is queued as a block action with an empty third argument. Offline,
            // it goes to the live session, or, when there is none, putPrefs writes a blocked
            // state under "state." plus the peer id.
            if (online) {
                activity.queueAction("block", peerId, "");
            } else {
                DirectMeshSession session = activity.store.session;
                if (session != null) {
                    session.block(peerId);
                } else {
                    activity.store.putPrefs(Collections.singletonMap("state." + peerId, "blocked"));
                }
            }
            // success runs only when recording the block threw no IllegalStateException; any other
            // exception propagates to the caller.
            success.run();
        } catch (IllegalStateException ignored) {
            if (!online) {
                activity.store.setVisibility("off");
                activity.store.reset();
                activity.stopService(new Intent(activity, MeetService.class));
            }
            activity.showMessage(AuthUtil.localize("Engel cihazda kaydedilemedi.", "Couldn't save the block on this device."));
        }
    }
}
