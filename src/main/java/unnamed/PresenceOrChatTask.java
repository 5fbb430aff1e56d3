/*
 * Runs as a CheckedTask on a server-request path. peer and payload change meaning with the mode:
 * peer and text for chat, web mode and cell for presence.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

/** Posts presence (mode 0) or sends a chat message (other modes) through the server. */
public final class PresenceOrChatTask implements CheckedTask {
    public final int mode;
    public final MeetSession session;
    public final String peer;
    public final String payload;

    public PresenceOrChatTask(MeetSession session, String peer, String payload, int mode) {
        this.mode = mode;
        this.session = session;
        this.peer = peer;
        this.payload = payload;
    }

    @Override
    public final void run() throws PackageManager.NameNotFoundException, IOException, JSONException {
        switch (mode) {
            // Chat sends a fresh random client_id each time run is called, so running the same
            // task again sends a different id.
            default -> MainActivity.callServer(session, "chat/send", UpdateUtils.buildJson(new Object[]{
                    "peer", peer, "text", payload, "client_id", UUID.randomUUID().toString()}));
            case 0 -> {
                // Presence syncs the profile first, then posts. webMode is saved only after the
                // post returns. webUntil stores the reply's until, or 0 when the reply has none;
                // if the post throws, neither pref changes.
                MainActivity.syncProfile(session);
                JSONObject reply = MainActivity.callServer(session, "presence", UpdateUtils.buildJson(new Object[]{
                        "mode", peer, "cell", payload}));
                session.putPref("webMode", peer);
                session.putPref("webUntil", Long.toString(reply.optLong("until")));
            }
        }
    }
}
