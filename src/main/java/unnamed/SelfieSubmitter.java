/*
 * Carries one activity and two strings, with two entry points. execute sends a chat message
 * through the store's messenger and records it in the local log. run posts the challenge and photo
 * to the server's selfie confirmation path and applies the reply to the store. execute returns
 * false without sending when the peer is not accepted, or when the text is blank or longer than
 * 1000 characters. Otherwise it always returns true, even when delivery has to wait for a retry.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.quavoro.meet.MainActivity;

public final class SelfieSubmitter implements CheckedTask, CryptoAction {
    public final MainActivity activity;
    public final String challenge;
    public final String photo;

    public SelfieSubmitter(MainActivity activity, String challenge, String photo) {
        this.activity = activity;
        this.challenge = challenge;
        this.photo = photo;
    }

    // Sends a chat message: challenge holds the peer id and photo the message text here.
    @Override
    public boolean execute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        DirectMeshSession messenger = activity.store.session;
        if (messenger.stateOf(challenge).equals("accepted") && !photo.trim().isEmpty() && photo.length() <= 1000) {
            // A fresh random id per call lets the scan below tell whether this exact message is
            // already in the log.
            String messageId = UUID.randomUUID().toString();
            // Type code 5 plus the encoded id and text pair form the payload; the boolean reports
            // whether it went out now.
            boolean sent = messenger.sendSigned(challenge, 5, DirectMeshSession.packStrings(messageId, photo));
            ChatHistory log = messenger.store;
            boolean known = false;
            // The log is locked while its per-peer list is walked, so an append cannot change the
            // list mid-iteration; a peer with no list gives the empty list.
            synchronized (log) {
                Iterator<Message> iterator = log.conversations.getOrDefault(challenge, Collections.emptyList())
                        .iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().id.equals(messageId)) {
                        known = true;
                        break;
                    }
                }
            }
            // Appends only when no entry has this id, stamped with the current time and a status
            // text chosen by whether the send succeeded.
            if (!known) {
                messenger.store.addMessage(challenge, messageId, true, photo, System.currentTimeMillis(),
                        sent ? "G\u00f6nderildi" : "S\u0131rada");
            }
            // A message that was not sent stays in the log and a retry is scheduled, instead of
            // execute reporting failure.
            if (!sent) {
                messenger.scheduleRetry();
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() throws PackageManager.NameNotFoundException, IOException, JSONException {
        MeetSession store = activity.store;
        MainActivity.applyProfile(store,
                MainActivity.callServer(store, "selfie/confirm", UpdateUtils.buildJson("challenge", challenge, "photo", photo)));
    }
}
