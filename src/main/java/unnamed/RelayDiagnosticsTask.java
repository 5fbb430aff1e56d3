/*
 * Serves three roles, with context and payload cast differently in each method. fetch loads an
 * update release for an Activity and a string. sendDiagnostic posts to relay-diagnostics endpoints
 * with a Context and a ProofCallable, and for "join" it first fetches and signs a challenge.
 * execute starts an outgoing hello on the direct mesh for a MainActivity and a destination string.
 * Pairing a method with the wrong values throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class RelayDiagnosticsTask implements CryptoAction, CancellableLoader {
    public final Object context, payload;

    public RelayDiagnosticsTask(Object context, Object payload) { this.context = context; this.payload = payload; }

    @Override
    public Object fetch(CancellationSignal signal) throws PackageManager.NameNotFoundException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
        return ApkUpdateChecker.fetchUpdateRelease((Activity) context, (String) payload, signal);
    }

    public JSONObject sendDiagnostic(String baseUrl, String path, JSONObject body) throws PackageManager.NameNotFoundException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException,
            CertificateException, JSONException {
        Context context = (Context) this.context;
        ProofCallable proof = (ProofCallable) payload;
        // Only "join" does the challenge round trip; every other path is sent straight through.
        if ("join".equals(path)) {
            JSONObject value = UpdateUtils.sendPilotRequest(context, baseUrl,
                    "control/relay-diagnostics/challenge", body);
            String event = value.getString("event"), challenge = value.getString("challenge");
            // The event must be 16 and the challenge 32 lowercase hex characters, checked before
            // anything is signed.
            if (!event.matches("[0-9a-f]{16}") || !challenge.matches("[0-9a-f]{32}"))
                throw new IllegalArgumentException("Invalid test challenge");
            int expected = RelayProbeSession.expectedHopsOf(value);
            // Three expected hops select the v2 domain and add expected_hops to the body; any
            // other count uses the v1 domain.
            String domain = expected == 3 ? "selam/relay-diagnostic/join/v2/3" : "selam/relay-diagnostic/join/v1";
            if (expected == 3) body.put("expected_hops", 3);
            KeyPair keys = (KeyPair) proof.call();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keys.getPrivate());
            // The signed text is the domain, event and challenge joined by newlines and encoded as
            // US-ASCII.
            signature.update((domain + "\n" + event + "\n" + challenge).getBytes(StandardCharsets.US_ASCII));
            // The signature and the public key's X.509 encoding are both sent as standard Base64.
            body.put("challenge", challenge).put("signature",
                    Base64.getEncoder().encodeToString(signature.sign()))
                    .put("public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
            value = UpdateUtils.sendPilotRequest(context, baseUrl, "control/relay-diagnostics/".concat(path), body);
            // The join reply must name the same event and hop count as the challenge, or it is
            // rejected.
            if (!event.equals(value.getString("event")) || RelayProbeSession.expectedHopsOf(value) != expected)
                throw new IllegalArgumentException("Test configuration changed");
            return value;
        }
        return UpdateUtils.sendPilotRequest(context, baseUrl, "control/relay-diagnostics/".concat(path), body);
    }

    @Override
    public boolean execute() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        MainActivity activity = (MainActivity) context;
        String destination = (String) payload;
        DirectMeshSession mesh = activity.store.session;
        // Returns false, sending nothing, when the mesh has an outgoing entry, when the
        // destination already has state, or when there is no route to it.
        if (mesh.hasOutgoing() || !mesh.stateOf(destination).isEmpty() || !mesh.routes.containsKey(destination)) return false;
        String id = UUID.randomUUID().toString();
        // The peer must also be active now. The random id made above is simply dropped when this
        // check fails.
        if (!mesh.isPeerActive(destination, System.currentTimeMillis())) return false;
        // The hello is saved as outgoing before the signed packet with code 3 carrying the id is
        // sent.
        mesh.saveHello(destination, id, "outgoing"); mesh.sendSigned(destination, 3, DirectMeshSession.packStrings(id));
        return true;
    }
}
