/*
 * Runnable that performs one of several unrelated tasks, chosen by kind, and carries up to five
 * untyped arguments in the fields first to fifth. Each constructor fixes the kind and the slot
 * each argument goes into, and run casts the slots back in the same order, so a constructor and
 * its case must agree or a cast fails. Kind 7, handled by the default case, runs a
 * CancellableLoader and posts back to the UI thread either a kind 6 UiTask2 with the result or a
 * UiTask with the exception. Kind 3 likewise reports its join result through a DeferredAction.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class UiTask2 implements Runnable {

    public final Object second;
    public final Object first;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    // Selects which task this runnable performs
    public final int kind;

    /**
     * Kind 5. run reads the strings from fourth, first, third and fifth and passes them to
     * sendLeave in this constructor's parameter order: server, event, node, writeKey.
     */
    public UiTask2(
            RelayProbeSession session,
            String server,
            String event,
            String node,
            String writeKey) {

        this.kind = 5;
        this.second = session;
        this.fourth = server;
        this.first = event;
        this.third = node;
        this.fifth = writeKey;
    }

    /**
     * Kind 6, which the default case creates to carry the loader's result; result is handed
     * unchanged to the consumer.
     */
    public UiTask2(
            Activity activity,
            AlertDialog dialog,
            CancellationSignal signal,
            Consumer consumer,
            Object result) {

        this.kind = 6;
        this.first = activity;
        this.second = dialog;
        this.third = signal;
        this.fourth = consumer;
        this.fifth = result;
    }

    /**
     * Kind 7 has no case of its own and runs through default. Any other kind value without a case
     * also ends up there and fails on the casts.
     */
    public UiTask2(
            CancellableLoader loader,
            CancellationSignal signal,
            Activity activity,
            AlertDialog dialog,
            Consumer consumer) {

        this.kind = 7;
        this.second = loader;
        this.third = signal;
        this.first = activity;
        this.fourth = dialog;
        this.fifth = consumer;
    }

    /**
     * Used for kinds 0 to 3, with the kind chosen by the caller. The first argument goes to second
     * and the second to first, so for kind 2 the first must be the MainActivity and the second the
     * nickname EditText.
     */
    public UiTask2(
            Object second,
            Object first,
            Object third,
            Object fourth,
            Object fifth,
            int kind) {

        this.kind = kind;
        this.second = second;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Kind 4. history is read through its first element only when run executes, so the JSONArray
     * stored there at that moment is the one rendered.
     */
    public UiTask2(MainActivity activity, MeetSession session, String peerId, JSONObject peer, JSONArray[] history) {
        this.kind = 4;
        this.second = activity;
        this.first = session;
        this.fourth = peerId;
        this.third = peer;
        this.fifth = history;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AlertDialog[] dialogs = (AlertDialog[]) second;
                Activity activity = (Activity) first;
                TextView caption = (TextView) third;
                String message = (String) fourth;
                Button neutral = (Button) fifth;

                // Kind 0 skips all view updates if the dialog in the one-element array has closed
                // or the activity is destroyed, so views of a dead screen are never touched.
                if (!dialogs[0].isShowing() || activity.isDestroyed()) {
                    return;
                }

                caption.setText(message);
                caption.setVisibility(View.VISIBLE);
                neutral.setEnabled(true);
                break;
            }
            case 1: {
                AlertDialog dialog = (AlertDialog) second;
                Activity activity = (Activity) first;
                PeerSync peerSync = (PeerSync) third;
                EditText activityLevel = (EditText) fourth;
                Runnable serviceIntent = (Runnable) fifth;

                // Kind 1 does nothing if the dialog has already closed or the activity is being
                // destroyed or finishing.
                if (!dialog.isShowing()
                        || activity.isDestroyed()
                        || activity.isFinishing()) {
                    return;
                }

                try {
                    // If verifySession throws, the dialog is still dismissed, but the field is not
                    // cleared and the runnable with the ready message is never posted.
                    peerSync.verifySession(activity);
                } catch (Exception ignored) {
                    dialog.dismiss();
                    return;
                }

                activityLevel.setText("");
                dialog.dismiss();

                ApiClient.postToMain(
                        activity,
                        serviceIntent,
                        AuthUtil.localize(
                                "Hesabınız kullanıma açık.",
                                "Your account is ready to use."));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) second;
                EditText nickField = (EditText) first;
                Spinner genderSpinner = (Spinner) third;
                EditText bioField = (EditText) fourth;
                EditText interestsField = (EditText) fifth;

                // Kind 2 saves the profile form. A nickname that is empty after trimming stops
                // here with a message, and nothing is saved.
                String nick = nickField.getText().toString().trim();

                if (nick.isEmpty()) {
                    activity.showMessage(AuthUtil.localize("Takma ad gerekli.", "Enter a nickname."));
                    return;
                }

                String gender = "";
                // Spinner position 1 maps to male and 2 to female. Any other position, including
                // 0, gives an empty gender.
                int selectedPosition = genderSpinner.getSelectedItemPosition();

                if (selectedPosition == 1) {
                    gender = "male";
                } else if (selectedPosition == 2) {
                    gender = "female";
                }

                // genderDirty is set only when the new gender differs from the stored one, and it
                // is never cleared here. For example, stored male and picked male leave it
                // untouched, while stored male and picked female set it to 1.
                if (!gender.equals(activity.store.getPref("gender"))) {
                    activity.store.putPref("genderDirty", "1");
                }

                activity.store.putPref("gender", gender);
                activity.store.putPref("nick", nick);
                activity.store.putPref("bio", bioField.getText().toString());
                activity.store.putPref("interests", interestsField.getText().toString());
                // dirty is set on every successful save, whether or not any field changed.
                activity.store.putPref("dirty", "1");
                activity.store.updateProfile();

                // Direct accounts keep the profile on the phone only; others sync it in the background
                if (activity.store.matchesSubscription("direct")) {
                    activity.showMessage(
                            AuthUtil.localize("Profil bu telefona kaydedildi.", "Profile saved on this phone."));
                    activity.onProfileSaved();
                } else {
                    // Mode 2 falls into DirectEnrollTask's default case, which calls
                    // MainActivity.syncProfile with this store.
                    activity.runServerRequest(new DirectEnrollTask(activity.store, 2), new ScreenTask(activity, 2));
                }
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) second;
                MeetSession session = (MeetSession) first;
                String peerId = (String) fourth;
                JSONObject record = (JSONObject) third;
                JSONArray[] history = (JSONArray[]) fifth;

                // Kind 4 renders only if the user is still on the history screen and block.<id>
                // for this peer is not "1". Otherwise it returns before changing any views.
                if (!activity.screen.equals("history")
                        || session.getPref("block." + peerId).equals("1")) {
                    return;
                }

                activity.showScreen(
                        "history",
                        AuthUtil.formatGenderLabel(
                                record.optString("nickname"),
                                record.optString("gender")));
                activity.addProfileButton(
                        record.optString("nickname"),
                        record.optString("photo"),
                        record.optString("bio"),
                        MainActivity.joinInterests(record.optJSONArray("interests")),
                        record.optString("gender"));

                // Each message is labelled Me when its sender equals the local chatId, and with
                // the peer's nickname otherwise. For example, a message from chatId with text hi
                // becomes "Me · hi" in English.
                for (int i = 0; i < history[0].length(); i++) {
                    JSONObject payload = history[0].optJSONObject(i);
                    activity.addLabel(
                    		new StringBuilder()
    				 		.append(session.chatId.equals(payload.optString("sender"))
    				 		? AuthUtil.localize("Ben", "Me")
    						: record.optString("nickname"))
    						.append(" · ")
    						.append(payload.optString("text"))
    						.toString());
                }

                activity.addModerationButtons(
                        peerId,
                        true,
                        new MainActivityAction(activity, 18));
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) second;
                MeetSession session = (MeetSession) first;
                RelayProbeSession probe = (RelayProbeSession) third;
                String account = (String) fourth;
                String code = (String) fifth;

                // Kind 3 joins only if session.probe still refers to this RelayProbeSession. If the
                // link was replaced in the meantime, the join is dropped and nothing is reported.
                if (session.probe != probe) {
                    return;
                }

                boolean ok;

                try {
                    // Any exception from join becomes ok = false. The outcome reaches the UI
                    // thread through DeferredAction instead of being thrown from run.
                    probe.join(account, code);
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                }

                activity.runOnUiThread(new DeferredAction(activity, session, probe, account, ok));
                break;
            }
            case 6: {
                Activity activity = (Activity) first;
                AlertDialog dialog = (AlertDialog) second;
                CancellationSignal signal = (CancellationSignal) third;
                Consumer consumer = (Consumer) fourth;
                Object result = fifth;

                // Kind 6 delivers the result only if the activity is alive, the dialog is still
                // showing and the signal was not cancelled. Otherwise the result is dropped and
                // this code does not dismiss the dialog.
                if (activity.isDestroyed()
                        || activity.isFinishing()
                        || !dialog.isShowing()
                        || signal.isCanceled()) {
                    return;
                }

                // The dialog is dismissed first, so the consumer runs with it already closed.
                dialog.dismiss();
                consumer.accept(result);
                break;
            }
            case 5: {
                RelayProbeSession session = (RelayProbeSession) second;
                String server = (String) fourth;
                String event = (String) first;
                String node = (String) third;
                String writeKey = (String) fifth;

                session.sendLeave(server, event, node, writeKey);
                break;
            }
            default: {
                CancellableLoader loader = (CancellableLoader) second;
                CancellationSignal signal = (CancellationSignal) third;
                Activity activity = (Activity) first;
                AlertDialog dialog = (AlertDialog) fourth;
                Consumer consumer = (Consumer) fifth;

                try {
                    // The loader gets the same CancellationSignal that kind 6 checks later, so a
                    // cancel during or after the fetch stops delivery to the consumer.
                    Object result = loader.fetch(signal);
                    activity.runOnUiThread(
                            new UiTask2(activity, dialog, signal, consumer, result));
                } catch (Exception e) {
                    // Failures are handed to UiTask together with the dialog and signal instead of
                    // propagating out of run.
                    activity.runOnUiThread(
                            new UiTask(activity, dialog, signal, e));
                }
                break;
            }
        }
    }
}
