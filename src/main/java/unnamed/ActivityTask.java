/*
 * Runs one piece of session work for the main activity, chosen by type, and always uses the
 * session it was built with. Type 0 sends a presence "off" action and posts activity action 23 if
 * that fails. Type 1 fetches the profile and hands it to UiTask3 kind 6. Type 2 loads threads in
 * the background into a one-slot array that UiTask3 kind 8 later reads. Type 3 flushes the queue,
 * syncs the profile and then posts type 4, which redraws the home screen.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class ActivityTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final MeetSession session;

    public ActivityTask(MainActivity activity, MeetSession session, int type) {
        this.type = type;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0 -> {
                try {
                    UpdateUtils.sendPilotRequest(activity, ApiClient.getBearerForAccount(activity, session.chatId), "presence", UpdateUtils.buildJson("mode", "off"));
                } catch (Exception x) {
                    activity.runOnUiThread(new MainActivityAction(activity, 23));
                }
            }
            case 1 -> {
                try {
                    JSONObject resp = MainActivity.callServer(session, "profile/get", new JSONObject());
                    activity.runOnUiThread(new UiTask3(activity, session, resp, 6));
                } catch (Exception x) {
                }
            }
            case 2 -> {
                // A single array is handed to both the loader and the UI task: the loader fills
                // slot 0 and the UI task reads it from there.
                JSONArray[] threads = new JSONArray[1];
                activity.runServerRequest(new AccountApkDownloader(activity, threads, session), new UiTask3(activity, threads, session, 8));
            }
            case 3 -> {
                try {
                    // If the flush or the sync throws, the exception is swallowed and type 4 is
                    // never posted, so the home screen keeps its old content.
                    UpdateUtils.flushQueue(session);
                    MainActivity.syncProfile(session);
                    activity.runOnUiThread(new ActivityTask(activity, session, 4));
                } catch (Exception x) {
                }
            }
            default -> {
                // The store check is by identity, so a session replaced after this task was queued
                // leaves the screen untouched.
                if (!activity.isDestroyed() && activity.store == session && activity.screen.equals("home")) {
                    activity.showHome();
                }
            }
        }
    }
}
