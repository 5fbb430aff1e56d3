/*
 * Carries up to four untyped arguments with a kind number, so one Runnable class stands in for
 * several steps around MainActivity's server work. Kind 0 shows a failed account-status recheck
 * in its dialog. Kind 1 runs on the worker: it fetches the hello list, the nearby list and the open
 * thread's messages, then posts ProfileTask kind 1, or MainActivityTask kind 5 on any failure.
 * Kind 2 runs a CheckedTask on the worker and posts UiTask3 kind 7 or, with the exception,
 * DispatchRunnable kind 7; both clear the busy flag. Kind 3 is a click that loads one accepted
 * conversation from the server and shows it through UiTask2 kind 4. Kind 4, built only by the
 * four-argument constructor, reports a failed CancellableLoader and closes its progress dialog.
 * run casts the slots back in the order each caller filled them.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class UiTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int kind;

    public UiTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.kind = kind;
    }

    /**
     * Kind 4: the failure of a loader run by UiTask2 kind 7, with the same dialog and signal that
     * UiTask2 kind 6 would have used for the result.
     */
    public UiTask(Activity activity, AlertDialog dialog, CancellationSignal signal, Exception error) {
        this(activity, dialog, signal, error, 4);
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AlertDialog dialog = (AlertDialog) first;
                ProgressBar progress = (ProgressBar) second;
                TextView message = (TextView) third;
                Exception error = (Exception) fourth;
                if (!dialog.isShowing()) return;
                progress.setVisibility(View.GONE);
                message.setText(ApiClient.describeError(error));
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) first;
                MeetSession session = (MeetSession) second;
                String screenId = (String) third;
                String peerId = screenId.equals("thread") ? (String) fourth : "";
                try {
                    JSONArray peers = activity.callSessionServer(session, "peers", new JSONObject()).getJSONArray("peers");
                    JSONArray nearby = activity.callSessionServer(session, "nearby", new JSONObject()).getJSONArray("nearby");
                    // Messages are fetched only for the thread that was open when the refresh
                    // started.
                    JSONArray messages = peerId.isEmpty() ? new JSONArray()
                            : activity.callSessionServer(session, "chat/list", UpdateUtils.buildJson("peer", peerId)).getJSONArray("messages");
                    activity.runOnUiThread(new ProfileTask(activity, session, peers, nearby, messages, peerId));
                } catch (Exception e) {
                    activity.runOnUiThread(new MainActivityTask(activity, screenId, 5));
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) first;
                CheckedTask operation = (CheckedTask) second;
                MeetSession session = (MeetSession) third;
                Runnable after = (Runnable) fourth;
                try {
                    operation.run();
                    activity.runOnUiThread(new UiTask3(activity, session, after, 7));
                } catch (Exception e) {
                    activity.runOnUiThread(new DispatchRunnable(activity, e, 7));
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) first;
                MeetSession session = (MeetSession) second;
                String peerId = (String) third;
                JSONObject peer = (JSONObject) fourth;
                // PeerRequestTask fills slot 0 on the worker, and UiTask2 reads it after the
                // request has finished.
                JSONArray[] history = new JSONArray[1];
                activity.runServerRequest(new PeerRequestTask(activity, history, session, peerId),
                        new UiTask2(activity, session, peerId, peer, history));
                return;
            }
            default: {
                Activity activity = (Activity) first;
                AlertDialog dialog = (AlertDialog) second;
                CancellationSignal signal = (CancellationSignal) third;
                Exception error = (Exception) fourth;
                // As for a result, nothing is shown once the job was cancelled or its dialog or
                // activity is gone.
                if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()
                        || signal.isCanceled()) return;
                dialog.dismiss();
                ApkUpdateChecker.showAlert(activity, error.getMessage() != null ? error.getMessage()
                        : AuthUtil.localize("İşlem tamamlanamadı.", "Couldn't complete the action."));
                return;
            }
        }
    }
}
