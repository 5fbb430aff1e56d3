/*
 * Runs one of several small callbacks chosen by kind and casts target and payload to the types
 * that case needs. The cases cover dismissing a dialog before a follow-up action, device-key
 * fingerprinting, scrolling, and BLE GATT and advertising callbacks guarded by a generation token.
 * Others show errors and send presence requests to the pilot service. Each kind must be paired
 * with matching argument types, or the casts throw ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.CancellationSignal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.ConnectException;

import org.json.JSONObject;
import org.quavoro.common.DeviceProof;
import org.quavoro.meet.MainActivity;
import org.quavoro.meet.OnlinePresence;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The dialog sits in a one-element array so it can be filled in after this
                // runnable is built; a still-null entry just skips the dismiss.
                AlertDialog[] progress = (AlertDialog[]) target;
                Runnable action = (Runnable) payload;
                AlertDialog dialog = progress[0];
                if (dialog != null) dialog.dismiss();
                action.run();
                return;
            }
            case 1: {
                AlertDialog dialog = (AlertDialog) target;
                Runnable action = (Runnable) payload;
                dialog.dismiss();
                action.run();
                return;
            }
            case 2: {
                Activity activity = (Activity) target;
                Button nextAction = (Button) payload;
                String fingerprint = "";
                // Any failure, including a missing phone key, leaves the fingerprint empty. The
                // result is handed to the UI thread together with the button.
                try {
                    ChallengeSigner key = DeviceProof.resolvePhoneKey(activity, true, null);
                    if (key == null) throw new IllegalStateException();
                    fingerprint = "ESDEV1-" + DeviceProof.fingerprintKey(key.publicKey);
                } catch (Exception ignored) {
                }
                activity.runOnUiThread(new UiTask3(activity, nextAction, fingerprint, 4));
                return;
            }
            case 3: {
                ScrollView scroll = (ScrollView) target;
                TextView reply = (TextView) payload;
                scroll.scrollTo(0, reply.getBottom());
                return;
            }
            case 4: {
                GattCallbackRelay relay = (GattCallbackRelay) target;
                byte[] value = (byte[]) payload;
                BleScanner manager = relay.manager;
                BleConnection connection = relay.connection;
                // Before subscription, every value goes to handleValue. After it, only a single
                // byte 1 is acted on: it marks the link busy with a 10000 ms timeout and calls
                // sendNext when notifications are on. Other values are dropped.
                if (!connection.subscribed) manager.handleValue(connection, value);
                else if (value.length == 1 && value[0] == 1) {
                    connection.timeoutMillis = 10000;
                    connection.busy = true;
                    if (connection.notificationsEnabled) manager.sendNext(connection);
                }
                return;
            }
            case 5: {
                GattCallbackRelay relay = (GattCallbackRelay) target;
                Runnable operation = (Runnable) payload;
                BleConnection connection = relay.connection;
                BleScanner manager = relay.manager;
                // Drops callbacks from an older scanner generation or a replaced connection. A
                // Bluetooth security or state error closes the connection instead of propagating.
                if (manager.generation == relay.token && manager.isCurrent(connection)) {
                    try {
                        operation.run();
                    } catch (SecurityException | IllegalStateException unavailable) {
                        manager.closeConnection(connection);
                    }
                }
                return;
            }
            case 6: {
                AdvertiseSlot slot = (AdvertiseSlot) target;
                Runnable operation = (Runnable) payload;
                BleScanner manager = slot.scanner;
                // Applies the same generation guard to advertising. Both exceptions report failure
                // and differ only in the flag passed to fail.
                if (manager.generation == slot.generation && manager.advertiser != null) {
                    try {
                        operation.run();
                    } catch (SecurityException unavailable) {
                        manager.fail("Bluetooth bağlantısı kesildi.", false);
                    } catch (IllegalStateException closed) {
                        manager.fail("Bluetooth bağlantısı kesildi.", true);
                    }
                }
                return;
            }
            case 7: {
                MainActivity activity = (MainActivity) target;
                Exception error = (Exception) payload;
                // requestBusy is cleared even for a destroyed activity. The message is a fixed
                // text for ConnectException, otherwise the exception's own message, otherwise a
                // generic text.
                activity.requestBusy = false;
                if (!activity.isDestroyed()) {
                    String text = error instanceof ConnectException
                            ? AuthUtil.localize("Yerel pilot hizmetine ula\u015f\u0131lamad\u0131.", "Couldn't reach the local pilot service.")
                            : error.getMessage() != null ? error.getMessage() : AuthUtil.localize("\u0130\u015flem tamamlanamad\u0131.", "Couldn't complete the action.");
                    activity.showMessage(text);
                }
                return;
            }
            case 8: {
                MainActivity activity = (MainActivity) target;
                EditText input = (EditText) payload;
                input.setText("");
                activity.startOnlineRefresh();
                return;
            }
            case 9: {
                OnlinePresence reporter = (OnlinePresence) target;
                MeetSession session = (MeetSession) payload;
                try {
                    // Best effort: a failure to report the off mode is ignored.
                    UpdateUtils.sendPilotRequest(reporter, ApiClient.getBearerForAccount(reporter, session.chatId),
                            "presence", UpdateUtils.buildJson("mode", "off"));
                } catch (Exception ignored) {
                }
                return;
            }
            case 10: {
                PeriodicTask task = (PeriodicTask) target;
                String cell = (String) payload;
                OnlinePresence reporter = (OnlinePresence) task.target;
                try {
                    MeetSession session = reporter.boundSession;
                    JSONObject reply = UpdateUtils.sendPilotRequest(session.appContext, session.getPref("bearer"),
                            "presence/pulse", UpdateUtils.buildJson("cell", cell));
                    // Only an explicit "off" mode in the reply posts ServiceTask kind 2 to the
                    // reporter's handler; request errors are ignored.
                    if (reply.optString("mode").equals("off")) {
                        reporter.uiThread.post(new ServiceTask(task, 2));
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                AlertController controller = (AlertController) target;
                CancellationSignal signal = (CancellationSignal) payload;
                // Cancels only if this signal is still the pending one, so a delayed run cannot
                // cancel a newer prompt.
                if (controller.pendingSignal == signal) signal.cancel();
            }
        }
    }
}
