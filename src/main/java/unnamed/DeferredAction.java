/*
 * Runs one of three deferred jobs, chosen by which constructor built it and recorded in state. The
 * generic fields hold different objects per job, and run casts them back. Job 0 does a
 * challenge-response personal sign-in on a worker thread and reports the outcome on the main
 * thread. Job 1 closes a finished sign-in dialog. Job 2 decides whether a relay probe session is
 * still current for the visible screen, then keeps it or stops it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.quavoro.common.DeviceProof;
import org.quavoro.meet.MainActivity;

public final class DeferredAction implements Runnable {
    /**
     * 0 and 1 come from the first two constructors; every other value, here 2, takes the default
     * branch of run.
     */
    public final int state;
    public final Activity activity;
    /**
     * data, view and callback are typed Object because each constructor stores different types in
     * them; run casts by state, so a state paired with the wrong objects throws
     * ClassCastException.
     */
    public final Object data;
    public final Object view;
    public final Object callback;
    public final boolean flag;

    /**
     * Sign-in job: server is passed as the first argument of every ApiClient request, and
     * adult is sent as the adult field of the login body.
     */
    public DeferredAction(Activity activity, Button button, Runnable onSuccess, String server, boolean adult) {
        this.state = 0;
        this.activity = activity;
        this.data = server;
        this.flag = adult;
        this.callback = onSuccess;
        this.view = button;
    }

    /**
     * Dialog job: first picks the welcome text over the plain signed-in text.
     */
    public DeferredAction(AlertDialog dialog, Activity activity, EditText pass, Runnable after, boolean first) {
        state = 1;
        data = dialog;
        this.activity = activity;
        view = pass;
        callback = after;
        flag = first;
    }

    /**
     * Probe job: id is the account expected to be signed in, and usable says whether the probe
     * succeeded.
     */
    public DeferredAction(MainActivity activity, MeetSession store, RelayProbeSession probe,
                          String id, boolean usable) {
        state = 2;
        this.activity = activity;
        this.callback = store;
        this.view = probe;
        this.data = id;
        this.flag = usable;
    }

    @Override
    public void run() {
        switch (state) {
            case 0:
                Button button = (Button) view;
                String server = (String) data;
                Runnable onSuccess = (Runnable) callback;
                try {
                    // The two stored strings default to "" when missing; they are only passed
                    // through to saveSignIn.
                    SharedPreferences prefs = ApiClient.getPrefs(activity, "android_meet");
                    String expectedKey = prefs.getString("key", "");
                    String expectedSub = prefs.getString("sub", "");
                    String serverKey = ApiClient.fetchServerKey(activity, server, null)
                        .getString("key");
                    // A null proof is thrown as a localized message, so catch turns it into the
                    // user-visible error.
                    ChallengeSigner proof = DeviceProof.resolvePhoneKey(activity, false, null);
                    if (proof == null) {
                        throw new IllegalStateException(AuthUtil.localize(
                            "Önce bu cihazın kodunu sahip panelinde onaylayın.",
                            "First approve this device code in the owner panel."));
                    }
                    // Order matters: the challenge is fetched with the public key, then signed for
                    // the purpose "personal-login" and sent to login; a missing JSON field throws
                    // and lands in catch.
                    String challenge = ApiClient.requestJson(server,"/v1/personal/challenge",
                        new JSONObject().put("app", "android_meet")
                            .put("public_key", proof.publicKey), "")
                        .getString("challenge");
                    JSONObject reply =ApiClient.requestJson(server,"/v1/personal/login",
                        new JSONObject().put("app", "android_meet").put("adult", flag)
                            .put("device_proof", proof.signChallenge(activity,
                                "personal-login", challenge)), "");
                    // The token is used to fetch the lease before everything is saved together.
                    String accountId = reply.getString("account"), token = reply.getString("token");
                    ApiClient.saveSignIn(activity, server, expectedKey, expectedSub, serverKey, accountId, token,
                        ApiClient.fetchLease(activity, server, token));
                    ApiClient.postToMain(activity, onSuccess, AuthUtil.localize("Kişisel hesaba giriş yapıldı.",
                        "Signed in to the personal account."));
                } catch (Exception ex) {
                    // Failures post with a null callback, so onSuccess runs only after a complete
                    // sign-in.
                    ApiClient.postToMain(activity,null,ApiClient.describeError(ex));
                } finally {
                    // Runs on both success and failure, so the button's ServiceTask always reaches
                    // the UI thread.
                    activity.runOnUiThread(new ServiceTask(button, 0));
                }
                return;
            case 1: 
                AlertDialog dialog = (AlertDialog) data;
                EditText pass = (EditText) view;
                Runnable after = (Runnable) callback;
                boolean first = flag;
                // If the dialog is already closed or the activity is going away, nothing is
                // cleared and after never runs.
                if (!dialog.isShowing() || activity.isDestroyed() || activity.isFinishing()) return;
                pass.setText("");
                dialog.dismiss();
                ApiClient.postToMain(activity, after, first
                    ? AuthUtil.localize("Hoş geldiniz! Hesabınız hazır.", "Welcome! Your account is ready.")
                    : AuthUtil.localize("Giriş yapıldı.", "Signed in."));
                return;
            default: 
                MainActivity outer = (MainActivity) activity;
                MeetSession store = (MeetSession) callback;
                RelayProbeSession probe = (RelayProbeSession) view;
                String id = (String) data;
                boolean usable = flag;
                // A different link means a newer session replaced this one, so only this stale
                // session is stopped.
                if (store.probe != probe) {
                    probe.stop();
                } else if (outer.resumed && store == outer.store
                        && id.equals(ApiClient.getSignedInAccount(outer))) {
                    // The probe is adopted only while it is still the link and active, the store
                    // is discoverable and its session is running; the timer restarts only before
                    // the session's permitExpiry.
                    if (probe == store.probe && probe.isActive()
                            && store.isDiscoverable()
                            && store.session != null && store.session.running) {
                        store.active = false;
                        store.session.setIdentity(probe);
                        if (store.session.running && System.currentTimeMillis() < store.session.permitExpiry) {
                            store.session.circuitManager.refresh();
                        }
                        // A probe that is not usable is still adopted, but the user sees the join
                        // failure.
                        if (!usable) outer.showMessage(AuthUtil.localize(
                            "Teste katılınamadı. Kodu, süreyi ve bağlantıyı kontrol edin.",
                            "Could not join the test. Check the code, time limit and connection."));
                    } else {
                        // The store's stopDirect is used while the probe is its link; otherwise
                        // the probe is stopped on its own.
                        if (probe == store.probe) store.stopDirect();
                        else probe.stop();
                        outer.showMessage(AuthUtil.localize(
                            "Teste katılınamadı. Kodu, süreyi ve bağlantıyı kontrol edin.",
                            "Could not join the test. Check the code, time limit and connection."));
                    }
                    // Both inner branches end by refreshing the screen.
                    outer.refreshPanel();
                } else {
                    store.stopDirect();
                }
        }
    }
}
