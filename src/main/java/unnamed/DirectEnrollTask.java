/*
 * Background task with two jobs: any mode other than 1 syncs the profile, and mode 1 links this
 * phone as a direct device to the signed-in pilot account. Enrollment sends the device public key
 * to a challenge endpoint and signs the returned challenge with the private key. It then registers
 * with that signature and refreshes the server session. Between steps it re-checks that the
 * account and subscription have not changed, and every failure is raised through
 * ThrowUtil.throwIoException with a localized message.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class DirectEnrollTask implements CheckedTask {

    public final MeetSession session;
    public final int mode;

    public DirectEnrollTask(MeetSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public void run() throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        // default comes first in the switch but only matches values other than 1, so mode 2 from
        // the profile form runs syncProfile.
        switch (mode) {
            default:
                MainActivity.syncProfile(session);
                return;
            case 1:

                String sub = session.chatId;
                Context context = session.appContext;

                // Enrollment stops unless the subscription is direct and the pilot field
                // meet_device is still empty.
                if (!session.matchesSubscription("direct")
                        || !ApiClient.getPilotField(context, "meet_device").isEmpty()) {

                    ThrowUtil.throwIoException(
                            AuthUtil.localize(
                                    "Bu hesap yeni bir Bluetooth kurulumuna bağlanamaz.",
                                    "This account cannot be linked to a new Bluetooth installation."));
                    return;
                }

                String bearer = ApiClient.getSignedInAccount(context);

                if (bearer.isEmpty()) {

                    ThrowUtil.throwIoException(
                            AuthUtil.localize(
                                    "İlk eşleme için pilot hesabıyla çevrimiçi oturum açın.",
                                    "Sign in to your pilot account online before linking this phone."));
                    return;
                }

                KeyPair keyPair = session.getKeyPair(true);

                // The same Base64 string of the encoded public key is sent in both the challenge
                // and register requests.
                String publicKey = Base64.getEncoder()
                        .encodeToString(keyPair.getPublic().getEncoded());

                JSONObject challengeResponse = UpdateUtils.sendPilotRequest(
                        context,
                        bearer,
                        "control/direct/challenge",
                        UpdateUtils.buildJson(
                                "public_key", publicKey,
                                "version", ApiClient.getVersionCode(context)));

                String challenge = challengeResponse.getString("challenge");

                // The subscription and bearer are checked again after the network round
                // trip, because either may have changed while the challenge request ran. Going on
                // would register the key under a different account state.
                if (!session.matchesSubscription("direct")
                        || !bearer.equals(ApiClient.getSignedInAccount(context))) {

                    ThrowUtil.throwIoException(
                            AuthUtil.localize(
                                    "Pilot oturumu değişti.",
                                    "Your pilot session has changed."));
                    return;
                }

                // Prove possession of the device key by signing the server challenge
                Signature signature =
                        Signature.getInstance("SHA256withECDSA");

                signature.initSign(keyPair.getPrivate());

                // The signed bytes are a fixed prefix line, the challenge and publicKeyId, joined
                // by newlines and encoded as UTF-8. Changing any part, its order or the separators
                // gives a different signature.
                signature.update(
                        ("selam/direct/enroll/v1\n"
                                + challenge
                                + "\n"
                                + session.publicKeyId)
                                .getBytes(StandardCharsets.UTF_8));

                String signatureValue = Base64.getEncoder()
                        .encodeToString(signature.sign());

                JSONObject registerResponse = UpdateUtils.sendPilotRequest(
                        context,
                        bearer,
                        "control/direct/register",
                        UpdateUtils.buildJson(
                                "public_key", publicKey,
                                "version", ApiClient.getVersionCode(context),
                                "challenge", challenge,
                                "signature", signatureValue,
                                "consent", true));

                // The register response must return this device's publicKeyId as meet_device. A
                // mismatch stops the task before the session is refreshed.
                if (!session.publicKeyId.equals(
                        registerResponse.getString("meet_device"))) {

                    ThrowUtil.throwIoException(
                            AuthUtil.localize(
                                    "Pilot cihaz bilgisi eşleşmedi.",
                                    "Pilot device details do not match."));
                    return;
                }

                // sub was captured at the start of the method, so this check also catches an
                // account switch that happened during the register call.
                if (!sub.equals(ApiClient.getAccountSub(context))
                        || !bearer.equals(ApiClient.getSignedInAccount(context))) {

                    ThrowUtil.throwIoException(
                            AuthUtil.localize(
                                    "Pilot oturumu değişti.",
                                    "Your pilot session has changed."));
                    return;
                }

                String serverSession =
                        ApiClient.verifyServerSession(context, bearer);

                // refreshSession runs while holding ApiClient.lock, so it cannot interleave
                // with other code that synchronizes on the same lock.
                synchronized (ApiClient.lock) {
                    ApiClient.refreshSession(context, serverSession, sub, bearer);
                }

                // Even after a successful refresh, enrollment fails unless isDirectReady returns
                // true.
                if (!session.isDirectReady()) {

                    ThrowUtil.throwIoException(
                            AuthUtil.localize(
                                    "İmzalı Bluetooth belgesi doğrulanamadı. Hakkı yeniden eşitleyin.",
                                    "Couldn't verify the signed Bluetooth permit. Sync your access again."));
                }
        }
    }
}
