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
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
     * Sign-in job: phone is passed as the first argument of every ApiClient request, and
     * keep is sent as the adult field of the login body.
     */
    public DeferredAction(Activity what, Button btn, Runnable onSuccess, String phone, boolean keep) {
        this.state = 0;
        this.activity = what;
        this.data = phone;
        this.flag = keep;
        this.callback = onSuccess;
        this.view = btn;
    }

    /**
     * Dialog job: first picks the welcome text over the plain signed-in text.
     */
    public DeferredAction(AlertDialog d, Activity act, EditText pass, Runnable after, boolean first) {
        state = 1;
        data = d;
        activity = act;
        view = pass;
        callback = after;
        flag = first;
    }

    /**
     * Probe job: id is the account expected to be signed in, and keep says whether the probe
     * succeeded.
     */
    public DeferredAction(MainActivity outer, MeetSession helper, RelayProbeSession sessionRef,
                          String id, boolean keep) {
        state = 2;
        this.activity = outer;
        this.callback = helper;
        this.view = sessionRef;
        this.data = id;
        this.flag = keep;
    }

    @Override
    public void run() {
        switch (state) {
            case 0:
                Activity what = activity;
                Button btn = (Button) view;
                String phone = (String) data;
                boolean keep = flag;
                Runnable onSuccess = (Runnable) callback;
                try {
                    // The two stored strings default to "" when missing; they are only passed
                    // through to saveSignIn.
                    SharedPreferences p = ApiClient.getPrefs(what, "android_meet");
                    String email = p.getString("key", "");
                    String password = p.getString("sub", "");
                    String serverKey = ApiClient.fetchServerKey(what, phone, null)
                        .getString("key");
                    // A null proof is thrown as a localized message, so catch turns it into the
                    // user-visible error.
                    ChallengeSigner proof = DeviceProof.resolvePhoneKey(what, false, null);
                    if (proof == null) {
                        throw new IllegalStateException(AuthUtil.localize(
                            "Önce bu cihazın kodunu sahip panelinde onaylayın.",
                            "First approve this device code in the owner panel."));
                    }
                    // Order matters: the challenge is fetched with the public key, then signed for
                    // the purpose "personal-login" and sent to login; a missing JSON field throws
                    // and lands in catch.
                    String challenge = ApiClient.requestJson(phone,"/v1/personal/challenge",
                        new JSONObject().put("app", "android_meet")
                            .put("public_key", proof.publicKey), "")
                        .getString("challenge");
                    JSONObject res =ApiClient.requestJson(phone,"/v1/personal/login",
                        new JSONObject().put("app", "android_meet").put("adult", keep)
                            .put("device_proof", proof.signChallenge(what,
                                "personal-login", challenge)), "");
                    // The token is used to fetch the lease before everything is saved together.
                    String accountId = res.getString("account"), tok = res.getString("token");
                    ApiClient.saveSignIn(what, phone, email, password, serverKey, accountId, tok,
                        ApiClient.fetchLease(what, phone, tok));
                    ApiClient.postToMain(what, onSuccess, AuthUtil.localize("Kişisel hesaba giriş yapıldı.",
                        "Signed in to the personal account."));
                } catch (Exception ex) {
                    // Failures post with a null callback, so onSuccess runs only after a complete
                    // sign-in.
                    ApiClient.postToMain(what,null,ApiClient.describeError(ex));
                } finally {
                    // Runs on both success and failure, so the button's ServiceTask always reaches
                    // the UI thread.
                    what.runOnUiThread(new ServiceTask(btn, 0));
                }
                return;
            case 1: 
                AlertDialog d = (AlertDialog) data;
                Activity act = (Activity) activity;
                EditText pass = (EditText) view;
                Runnable after = (Runnable) callback;
                boolean first = flag;
                // If the dialog is already closed or the activity is going away, nothing is
                // cleared and after never runs.
                if (!d.isShowing() || act.isDestroyed() || act.isFinishing()) return;
                pass.setText("");
                d.dismiss();
                ApiClient.postToMain(act, after, first
                    ? AuthUtil.localize("Hoş geldiniz! Hesabınız hazır.", "Welcome! Your account is ready.")
                    : AuthUtil.localize("Giriş yapıldı.", "Signed in."));
                return;
            default: 
                MainActivity outer = (MainActivity) activity;
                MeetSession helper = (MeetSession) callback;
                RelayProbeSession sessionRef = (RelayProbeSession) view;
                String id = (String) data;
                boolean usable = flag;
                // A different link means a newer session replaced this one, so only this stale
                // session is stopped.
                if (helper.probe != sessionRef) {
                    sessionRef.stop();
                } else if (outer.resumed && helper == outer.store
                        && id.equals(ApiClient.getSignedInAccount(outer))) {
                    // The probe is adopted only while it is still the link and active, the helper
                    // is discoverable and its session is running; the timer restarts only before
                    // the session's permitExpiry.
                    if (sessionRef == helper.probe && sessionRef.isActive()
                            && helper.isDiscoverable()
                            && helper.session != null && helper.session.running) {
                        helper.active = false;
                        helper.session.setIdentity(sessionRef);
                        if (helper.session.running && System.currentTimeMillis() < helper.session.permitExpiry) {
                            helper.session.circuitManager.refresh();
                        }
                        // A probe that is not usable is still adopted, but the user sees the join
                        // failure.
                        if (!usable) outer.showMessage(AuthUtil.localize(
                            "Teste katılınamadı. Kodu, süreyi ve bağlantıyı kontrol edin.",
                            "Could not join the test. Check the code, time limit and connection."));
                    } else {
                        // The helper's stopDirect is used while the probe is its link; otherwise
                        // the probe is stopped on its own.
                        if (sessionRef == helper.probe) helper.stopDirect();
                        else sessionRef.stop();
                        outer.showMessage(AuthUtil.localize(
                            "Teste katılınamadı. Kodu, süreyi ve bağlantıyı kontrol edin.",
                            "Could not join the test. Check the code, time limit and connection."));
                    }
                    // Both inner branches end by refreshing the screen.
                    outer.refreshPanel();
                } else {
                    helper.stopDirect();
                }
        }
    }
}
