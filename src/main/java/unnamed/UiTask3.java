/*
 * Pairs up to three untyped arguments with a kind number, so one Runnable class can carry many
 * unrelated follow-up steps. The run method casts first, second and third to the types each kind
 * expects, so callers must pass them in that exact order or a ClassCastException follows. Some
 * kinds work in pairs across threads: kind 0 encodes an image in the background and posts kind 1
 * to the UI thread, while kinds 6 and 8 take results fetched by ActivityTask. Kinds that touch the
 * UI first return if the activity is finishing or destroyed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;
import org.quavoro.meet.ModerationJob;
import org.quavoro.meet.SosService;
import org.quavoro.common.BuildConfig;

public final class UiTask3 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public UiTask3(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> this.runActivityProfileEncoding();
            case 1 -> this.runMainActivityEncodedProfileCallback();
            case 2 -> this.runToastThenAction();
            case 3 -> this.runServerTokenRefresh();
            case 4 -> this.runShowPairingPin();
            case 5 -> this.runEncryptedWrite();
            case 6 -> this.runGenderSyncResult();
            case 7 -> this.runServerActionResult();
            case 8 -> this.runBlockListResult();
            case 9 -> this.runJobQueueFlush();
            default -> this.runSosResponse();
        }
    }

    /**
     * An encoding failure leaves the result as an empty string instead of throwing. Kind 1 turns
     * that empty string into a toast, and the callback passes to the UI thread unchanged.
     */
    private void runActivityProfileEncoding() {
        MainActivity a = (MainActivity) this.first;
        Uri uri = (Uri) this.second;
        Consumer<String> done = (Consumer<String>) this.third;
        String encoded = "";
        try {
            encoded = ApiClient.encodeProfileImage(a, uri);
        } catch (Exception e) {
        }
        a.runOnUiThread(new UiTask3(a, encoded, done, 1));
    }

    /**
     * Returns quietly if the activity is going away, so the callback never runs for a dead screen.
     */
    private void runMainActivityEncodedProfileCallback() {
        MainActivity a = (MainActivity) this.first;
        String encoded = (String) this.second;
        Consumer<String> done = (Consumer<String>) this.third;
        if (a.isDestroyed() || a.isFinishing()) {
            return;
        }
        if (encoded.isEmpty()) {
            Toast.makeText(a, LocalizedText.localize("Resim okunamadı. Başka bir resim seçin.", "Could not read the image. Choose another photo."), Toast.LENGTH_LONG).show();
        } else {
            done.accept(encoded);
        }
    }

    /**
     * afterAction is optional and runs on the same thread right after the toast. Neither the toast
     * nor the action runs once the activity is finishing.
     */
    private void runToastThenAction() {
        Activity a = (Activity) this.first;
        String message = (String) this.second;
        Runnable afterAction = (Runnable) this.third;
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        Toast.makeText(a, message, Toast.LENGTH_LONG).show();
        if (afterAction != null) {
            afterAction.run();
        }
    }

    private void runServerTokenRefresh() {
        Context ctx = (Context) this.first;
        String sub = (String) this.second;
        String start = (String) this.third;
        try {
            String server = LocalizedText.normalizeServerUrl(BuildConfig.SERVER_URL);
            // Issuing is serialized on ApiClient.lock so it never overlaps other code holding
            // that lock. Any failure, including URL normalization, is dropped with no retry.
            synchronized (ApiClient.lock) {
                ApiClient.refreshSession(ctx, server, sub, start);
            }
        } catch (Exception e) {
        }
    }

    private void runShowPairingPin() {
        Activity a = (Activity) this.first;
        Button btn = (Button) this.second;
        String pin = (String) this.third;
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        // The button is re-enabled before the empty check, so it can be pressed again even when no
        // pin arrived.
        btn.setEnabled(true);
        if (pin.isEmpty()) {
            Toast.makeText(a, LocalizedText.localize("Cihaz anahtarı alınamadı.", "The device key is unavailable."), Toast.LENGTH_LONG).show();
            return;
        }
        // The copy button passes the pin on through ServerDialogListener kind 1. The close button
        // has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(a).setTitle(LocalizedText.localize("Kişisel cihaz kodu", "Personal device code")).setMessage(new StringBuilder(LocalizedText.localize("Sahip panelindeki kişisel erişime bu kodu girin.", "Enter this code under personal access in the owner panel.")).append("\n\n").append(pin).toString()).setNegativeButton(LocalizedText.localize("Kapat", "Close"), null).setPositiveButton(LocalizedText.localize("Kodu kopyala", "Copy code"), new ServerDialogListener(a, pin, 1)).show();
    }

    /**
     * Encrypts the bytes with AES-GCM under an IV the cipher generates, then writes the IV
     * followed by the ciphertext and its tag. A reader must therefore split the IV off first.
     * AtomicFile keeps the previous file contents if the write fails.
     */
    private void runEncryptedWrite() {
        SecretKey key = (SecretKey) this.first;
        byte[] bytes = (byte[]) this.second;
        File target = (File) this.third;
        try {
            Cipher encrypt = Cipher.getInstance("AES/GCM/NoPadding");
            encrypt.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipher = encrypt.doFinal(bytes);
            byte[] iv = encrypt.getIV();
            AtomicFile atomic = new AtomicFile(target);
            FileOutputStream output = atomic.startWrite();
            try {
                output.write(iv);
                output.write(cipher);
                atomic.finishWrite(output);
            } catch (IOException e) {
                // Only I/O errors during the write roll the file back. Earlier failures, such as
                // cipher setup or startWrite, are swallowed by the outer catch before the target
                // changes.
                atomic.failWrite(output);
            }
        } catch (Exception e) {
        }
    }

    private void runGenderSyncResult() {
        MainActivity a = (MainActivity) this.first;
        MeetSession session = (MeetSession) this.second;
        JSONObject resp = (JSONObject) this.third;
        // The fetched profile is applied only once and only to the current session. A stored
        // gender, a changed store or a session that no longer matches "internet" makes it do
        // nothing.
        if (a.isDestroyed() || a.isFinishing() || session != a.store || session.prefs.contains("gender") || !session.matchesSubscription("internet")) {
            return;
        }
        session.putPref("gender", ApkUpdateChecker.normalizeGender(resp.optString("gender")));
        // A nickname the user already has is kept; the server's nickname only fills an empty one.
        if (session.getPref("nick").isEmpty()) {
            session.putPref("nick", resp.optString("nickname"));
        }
        if (a.screen.equals("home")) {
            a.showHome();
        }
    }

    private void runServerActionResult() {
        MainActivity a = (MainActivity) this.first;
        MeetSession session = (MeetSession) this.second;
        Runnable action = (Runnable) this.third;
        // requestBusy is cleared before the checks, so the busy flag is released even when the
        // action is skipped.
        a.requestBusy = false;
        // The action runs only if this session is still the store and its chatId still equals the
        // signed-in account subject.
        if (a.isFinishing() || a.isDestroyed() || session != a.store || !session.chatId.equals(ApiClient.getAccountSub(a))) {
            return;
        }
        action.run();
    }

    private void runBlockListResult() {
        MainActivity a = (MainActivity) this.first;
        JSONArray[] threads = (JSONArray[]) this.second;
        MeetSession session = (MeetSession) this.third;
        // Nothing is drawn unless history is still the current screen when the result arrives.
        if (a.screen.equals("history")) {
            a.showScreen("history", LocalizedText.localize("Kabul edilmiş sohbetler", "Accepted conversations"));
            int accepted = 0;
            // Slot 0 is expected to hold the threads array filled by the background loader. Each
            // accepted thread whose peer is not marked block.<id> = "1" gets a button. For
            // example, three accepted threads with one blocked peer give two buttons.
            for (int index = 0; index < threads[0].length(); ++index) {
                JSONObject thread = threads[0].optJSONObject(index);
                if (thread.optString("state").equals("accepted")) {
                    JSONObject peer = thread.optJSONObject("peer");
                    String peerId = peer.optString("id");
                    if (!session.getPref("block." + peerId).equals("1")) {
                        ++accepted;
                        a.addButton(LocalizedText.formatGenderLabel(peer.optString("nickname"), peer.optString("gender")), new UiTask(a, session, peerId, peer, 3), -1904918, -15582152);
                    }
                }
            }
            // When there are no accepted threads, or every accepted peer is blocked, a single
            // placeholder label is shown instead.
            if (accepted == 0) {
                a.addLabel(LocalizedText.localize("Kabul edilmiş sohbet yok.", "No accepted conversations yet."));
            }
        }
    }

    private void runJobQueueFlush() {
        ModerationJob job = (ModerationJob) this.first;
        MeetSession session = (MeetSession) this.second;
        JobParameters params = (JobParameters) this.third;
        // A failed flush passes true to jobFinished so the scheduler reschedules the job; a
        // successful flush ends it without retry.
        boolean reschedule = false;
        try {
            UpdateUtils.flushQueue(session);
        } catch (Exception e) {
            reschedule = true;
        }
        job.jobFinished(params, reschedule);
    }

    /**
     * Builds the user's status response for a forwarded event, queues it over local Bluetooth and
     * records the outcome in the service's status message. The controller is refreshed on every
     * path out.
     */
    private void runSosResponse() {
        AlertController controller = (AlertController) this.first;
        PacketDraft draft = (PacketDraft) this.second;
        EventStatus status = (EventStatus) this.third;
        SosService service = controller.service;
        // Without a running service nothing can be sent, so only the refresh happens.
        if (service == null) {
            controller.refreshState();
            return;
        }
        UUID key = draft.id;
        long now = System.currentTimeMillis();
        SessionManager engine = service.manager;
        NearbyTracker tracker = engine.tracker;
        // engine.prune runs with the current time before the active check, so an inactive engine
        // leaves here without building a packet.
        engine.prune(now);
        if (!engine.active) {
            controller.refreshState();
            return;
        }
        byte[] packet = null;
        PacketDraft stored = (PacketDraft) engine.sessions.get(key);
        // A status is sent only if its enum ordinal is at or above the stored one, so a response
        // never moves an event backwards. For example, a stored ordinal of 2 refuses a new ordinal
        // of 1.
        if (stored != null && status.ordinal() >= stored.status.ordinal()) {
            // Peers known by this key get an encrypted command, which is also kept as their
            // sharedSecret. Other events get a plain header from buildHeader followed by the
            // status ordinal as one byte.
            if (tracker.byKey.containsKey(key)) {
                PeerSession peer = tracker.byKey.get(key);
                if (peer != null) {
                    try {
                        peer.sharedSecret = packet = RelayCrypto.buildCommand(peer.session, peer.keyPair, status);
                    } catch (GeneralSecurityException e) {
                    }
                }
            } else {
                packet = SessionManager.buildHeader(4, key, 1).put((byte)status.ordinal()).array();
            }
            // The status is recorded only when a packet was built, so a crypto failure leaves the
            // event at its earlier status.
            if (packet != null) {
                stored.status = status;
            }
        }
        PacketDraft current = (PacketDraft) engine.sessions.get(key);
        boolean queued = false;
        if (current != null && packet != null) {
            BleScanner scanner = service.scanner;
            if (scanner != null && scanner.send(current.peer, packet)) {
                queued = true;
            }
            service.statusMessage = queued ? LocalizedText.localize("Durum yanıtı yerel aktarım için sıraya alındı.", "Your response is queued for local delivery.") : LocalizedText.localize("Bağlantı koptu. Yanıt gönderilemedi.", "Connection lost. Your response could not be sent.");
            // If the send could not be queued, the draft's status is set to RECEIVED whatever was
            // recorded above.
            if (!queued) {
                current.status = EventStatus.RECEIVED;
            }
        }
        controller.refreshState();
    }
}
