/*
 * Runs one of two server calls for a peer, chosen by which constructor built the task: kind 0
 * sends a peer decision and kind 1 fetches the peer's chat messages. Both build a JSON body
 * holding the peer id through UpdateUtils.buildJson. run lets their checked exceptions pass to
 * whoever executes the CheckedTask.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class PeerRequestTask implements CheckedTask {
    public final int kind;
    public final String peerId;
    public final java.io.Serializable value;
    public final MeetSession host;
    public final Object extra;

    public PeerRequestTask(String peerId, Boolean value, MeetSession host, String extra) {
        this.kind = 0;
        this.peerId = peerId;
        this.value = value;
        this.host = host;
        this.extra = extra;
    }

    @Override
    public final void run() throws PackageManager.NameNotFoundException, IOException, JSONException {
        switch (kind) {
            case 0:
                // A null accept leaves the key out, so the body then carries only the peer id; the
                // extra string is the path passed to callServer together with that body.
                Boolean accept = (Boolean) value;
                String path = (String) extra;
                JSONObject body = UpdateUtils.buildJson("peer", peerId);
                if (accept != null) {
                    body.put("accept", accept);
                }
                MainActivity.callServer(host, path, body);
                return;
            default:
                MainActivity activity = (MainActivity) extra;
                // The caller passes a one-element array and reads arrays[0] after run returns;
                // getJSONArray throws JSONException when the reply has no messages array.
                JSONArray[] arrays = (JSONArray[]) value;
                arrays[0] = activity.callSessionServer(host, "chat/list", UpdateUtils.buildJson("peer", peerId)).getJSONArray("messages");
                return;
        }
    }

    public PeerRequestTask(MainActivity extra, JSONArray[] value, MeetSession host, String peerId) {
        this.kind = 1;
        this.extra = extra;
        this.value = value;
        this.host = host;
        this.peerId = peerId;
    }
}
