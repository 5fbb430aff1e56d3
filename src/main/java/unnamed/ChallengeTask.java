/*
 * Background task whose kind picks the work. Every kind first syncs the profile. Kind 0 then posts
 * an empty JSON body to the selfie challenge path and keeps the returned challenge string in the
 * activity's selfieTicket. Failures propagate to the caller as checked exceptions.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class ChallengeTask implements CheckedTask {
    public final int kind;
    public final MainActivity activity;

    public ChallengeTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() throws PackageManager.NameNotFoundException, IOException, JSONException {
        switch (kind) {
            case 0: {
                MainActivity.syncProfile(activity.store);
                // getString throws JSONException when the reply has no "challenge", leaving
                // selfieTicket unchanged.
                activity.selfieTicket = MainActivity.callServer(activity.store, "selfie/challenge", new JSONObject()).getString("challenge");
                return;
            }
            default: {
                MainActivity.syncProfile(activity.store);
                return;
            }
        }
    }
}
