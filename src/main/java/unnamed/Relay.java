/*
 * Bundles four unrelated roles behind two Object slots, chosen by which constructor runs, so every
 * method casts the slots to the types its constructor stored and must only be called on a matching
 * instance. The URL constructor builds an SOS desk client: request performs bounded HTTPS calls
 * under a Cancellable, and sendSos fetches and pins the desk's RSA key, seals a fixed 83-byte
 * report and checks the signed receipt. The MeetSession constructor builds a MessageListener whose
 * callbacks act only while its session is still the store's current one. The int constructor
 * builds either an expiring cache used by liveEntries and markSeen under the instance lock, or a
 * chunk queue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared holder whose two slots depend on the constructor: SOS desk client
 * (base URL and pinned key), link listener (session and chat), expiring
 * cache (entries and seen ids) or chunk queue.
 */
public final class Relay implements MessageListener {
    /**
     * Set by every constructor: the normalized base URL, a cache map, a ByteChunk, a String or the
     * session.
     */
    public final Object first;
    /**
     * Mutable because the SOS client starts with it null and sendSos stores the pinned
     * RSAPublicKey here once fetched; in the other modes it holds the seen-id set, the chunk
     * queue, a EventStatus or the MeetSession.
     */
    public Object second;

    public Relay(String baseUrl) {
        // The normalized URL is validated here and later prefixed to every request path, so paths
        // such as /v1/sos/desk are appended verbatim.
        first = AuthUtil.normalizeServerUrl(baseUrl);
        URI uri = URI.create((String) first);
        // getHost returns null for a URI without a host, so such a URL fails with
        // NullPointerException before the checks below.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // Firebase-hosted endpoints are refused
        if (host.endsWith(".firebaseio.com") || host.equals("firebaseio.com") || host.endsWith(".firebasedatabase.app")
                || host.equals("firebasedatabase.app")) {
            throw new IllegalArgumentException();
        }
        // Plain http is refused; together with disabled redirects in request, every call stays on
        // this https origin.
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException();
        }
        // Checks only that the pinned fingerprint constant is 64 hex digits, the length of a
        // SHA-256 hex digest; it must be the same constant sendSos compares against.
        if (!"f09c35f018195e02bbc827d805d249bbb9ad9603710ffbbf1ed56809fd9776e4".matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Kind 2 builds the expiring cache (insertion-ordered map plus seen-id set); any other value
     * builds the chunk queue.
     */
    public Relay(int kind) {
        switch (kind) {
            case 2:
                first = new LinkedHashMap<>();
                second = new LinkedHashSet<>();
                return;
            default:
                first = new ByteChunk();
                second = new ArrayDeque<>();
                return;
        }
    }

    /**
     * Plain pair holding a String and a EventStatus.
     */
    public Relay(String first, EventStatus second) {
        this.first = first;
        this.second = second;
    }

    /**
     * The session goes into first and the store into second, an order every listener callback
     * relies on.
     */
    public Relay(MeetSession store, DirectMeshSession session) {
        this.first = session;
        this.second = store;
    }

    /**
     * Records the given string as the store's lastError without checking the session, unlike the
     * other callbacks.
     */
    @Override public void onInfo(String message) {
        ((MeetSession) second).lastError = message;
    }

    @Override public void onLinkLost(String address) {
        DirectMeshSession session = (DirectMeshSession) first;
        MeetSession store = (MeetSession) second;
        // Callbacks from a session the store has since replaced are ignored, so a stale session
        // can't disconnect peers of the new one.
        if (session != store.session) return;
        session.disconnect(address);
        store.rssiByKey.remove(address);
    }

    @Override public void onLinkReady(String address) {
        DirectMeshSession session = (DirectMeshSession) first;
        MeetSession store = (MeetSession) second;
        // Also ignored while the store is not discoverable.
        if (session != store.session || !store.isDiscoverable()) return;
        try {
            if (!MeshRouter.isMeshName(address)) session.sendHello(address);
            // service runs only when discovery lists exactly one peer, so with two or more peers
            // the hello is sent but service is not rerun.
            if (store.service != null && store.discovery != null
                    && store.discovery.peers().size() == 1) {
                store.service.run();
            }
        } catch (Exception ignored) {
            // Any failure from sending or from profile becomes a localized message in lastError
            // instead of propagating to the caller.
            store.lastError = AuthUtil.localize(
                    "Bluetooth bağlantısı kurulamadı", "Couldn't connect over Bluetooth");
        }
    }

    @Override public void onBytes(String address, byte[] packet) {
        DirectMeshSession session = (DirectMeshSession) first;
        MeetSession store = (MeetSession) second;
        if (session != store.session || !store.isDiscoverable()) return;
        try {
            // Names that pass isMeshName are not handed to the session; any exception from
            // onPacket is dropped so one bad packet can't break the callback.
            if (!MeshRouter.isMeshName(address)) session.onPacket(address, packet);
        } catch (Exception ignored) {
        }
    }

    @Override public void onSignal(String address, int rssi) {
        DirectMeshSession session = (DirectMeshSession) first;
        MeetSession store = (MeetSession) second;
        // Unlike onLinkReady and onBytes this checks session.running rather than discoverability; the
        // latest value per address overwrites the previous one.
        if (session != store.session || !session.running) return;
        store.rssiByKey.put(address, rssi);
    }

    // Drops entries expiring at or before the given time and returns the rest.
    public ArrayList liveEntries(long now) {
        // Locks the instance, the same monitor markSeen and SettingTask's cache clear use.
        // Example: an entry with expiresAt 100 is dropped when now is 100 and kept when now is 99.
        synchronized (this) {
            Iterator iterator = ((LinkedHashMap) first).entrySet().iterator();
            while (iterator.hasNext()) {
                if (((CacheEntry) ((Map.Entry) iterator.next()).getValue()).expiresAt <= now) {
                    iterator.remove();
                }
            }
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<>(((LinkedHashMap) first).values());
        }
    }

    // Mode 1 reports, mode 2 withdraws; true only for a valid signed receipt.
    public boolean sendSos(SessionToken report, int mode, Cancellable guard) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // After the first successful fetch the key is cached in second, so later calls skip the
        // fetch and all its checks.
        Key key = (RSAPublicKey) second;
        if (key == null) {
            // GET, since body is null; the response is at most 8192 bytes and must be JSON with a
            // string key field.
            String response = request("/v1/control/key", null, guard);
            String encoded = new JSONObject(response).getString("key");
            if (encoded == null || encoded.length() > 4096) {
                throw new InvalidKeyException();
            }
            byte[] der = Base64.getDecoder().decode(encoded);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            RSAPublicKey rsaKey;
            // Rejects keys under 2048 bits and any encoding that isn't byte-for-byte canonical:
            // re-encoding the parsed key must give the same DER, and re-encoding the DER must give
            // the exact Base64 text received.
            if (!(key instanceof RSAPublicKey) || (rsaKey = (RSAPublicKey) key).getModulus().bitLength() < 2048
                    || !Arrays.equals(key.getEncoded(), der) || !Base64.getEncoder().encodeToString(der).equals(encoded)) {
                throw new InvalidKeyException();
            }
            // The fetched key must match the pinned SHA-256 fingerprint
            if (!CryptoUtils.toHex(MessageDigest.getInstance("SHA-256").digest(der))
                    .equalsIgnoreCase("f09c35f018195e02bbc827d805d249bbb9ad9603710ffbbf1ed56809fd9776e4")) {
                throw new InvalidKeyException();
            }
            // Stored only after the fingerprint matches, so a rejected key is never cached and the
            // next call fetches again.
            second = rsaKey;
        }
        // Mode is checked after the key fetch, so an invalid mode can still cause a network call
        // before failing.
        if (mode != 1 && mode != 2) {
            throw new IllegalArgumentException();
        }
        // A fresh 16-byte nonce per call lets the receipt be tied to this exact request.
        byte[] nonce = new byte[16];
        CryptoUtils.RANDOM.nextBytes(nonce);
        // Fixed fields take 35 bytes (5 magic, 1 mode, 8 time, 1 category, 2+2 point, 16 nonce),
        // so id and payload together fill the other 48; more throws BufferOverflowException, fewer
        // leaves zero bytes at the end, since the whole array is encrypted. With a 2048-bit key,
        // OAEP over SHA-256 takes up to 190 bytes, so 83 fits.
        ByteBuffer buffer = ByteBuffer.allocate(83);
        ByteBuffer header = buffer.put("ESOS1".getBytes(StandardCharsets.US_ASCII)).put((byte) mode);
        byte[] id = report.id;
        long issuedAt = report.startTime;
        CoarseLocation point = report.location;
        // For a withdrawal (mode 2) category and point are zeroed, so only id, time, payload and
        // nonce carry data.
        header.put(id).putLong(issuedAt).put((byte) (mode == 1 ? report.type.ordinal() : 0))
                .putShort(mode == 1 ? point.latTenths : (short) 0)
                .putShort(mode == 1 ? point.lonTenths : (short) 0).put(report.nonce).put(nonce);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, CryptoUtils.OAEP_SPEC);
        String body;
        String nonceHex;
        try {
            // The ciphertext is as long as the key modulus, e.g. 256 bytes for a 2048-bit key.
            String sealed = CryptoUtils.URL_ENCODER.encodeToString(cipher.doFinal(buffer.array()));
            body = new JSONObject().put("v", 1).put("sealed", sealed).toString();
            nonceHex = CryptoUtils.toHex(nonce);
        } finally {
            // Wipe the plaintext
            Arrays.fill(buffer.array(), (byte) 0);
        }
        // A non-200 status, an oversized body or guard cancellation throws from request rather
        // than returning false.
        String response = request("/v1/sos/desk", body, guard);
        // If the guard was cancelled meanwhile, the receipt is not checked and the call returns
        // false.
        if (guard.getAsBoolean()) {
            RSAPublicKey verifyKey = (RSAPublicKey) second;
            // Seconds, matching issuedAt and expiresAt. Example: with issuedAt 1000 and expiresAt
            // 1600, now 995 through 1599 is accepted; 994 or 1600 is not.
            long now = System.currentTimeMillis() / 1000L;
            if (response != null && response.length() <= 8192) {
                long expiresAt = report.endTime;
                if (now >= issuedAt - 5L && now < expiresAt) {
                    JSONObject object = new JSONObject(response);
                    // The outer object must have exactly one member, the receipt, as a string.
                    if (object.length() == 1 && object.get("receipt") instanceof String) {
                        // The -1 limit keeps empty pieces, so a trailing dot as in x.y. gives
                        // three parts and is rejected instead of being trimmed away.
                        String[] parts = object.getString("receipt").split("\\.", -1);
                        if (parts.length == 2 && parts[0].matches("[A-Za-z0-9_-]{1,2048}")
                                && parts[1].matches("[A-Za-z0-9_-]{1,2048}")) {
                            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
                            byte[] signatureBytes = Base64.getUrlDecoder().decode(parts[1]);
                            Signature verifier = Signature.getInstance("SHA256withRSA");
                            // Verified against the same pinned key used to seal the report.
                            verifier.initVerify(verifyKey);
                            verifier.update(payload);
                            if (verifier.verify(signatureBytes)) {
                                JSONObject receipt = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                                Object expiry = receipt.get("exp");
                                // The receipt must echo this report, nonce, status and expiry exactly
                                if (receipt.length() == 6 && Integer.valueOf(1).equals(receipt.get("v"))
                                        && "sos_desk_receipt".equals(receipt.get("kind"))
                                        && CryptoUtils.toHex(report.id).equals(receipt.get("id"))
                                        && nonceHex.equals(receipt.get("nonce"))
                                        && (mode == 1 ? "received" : "withdrawn").equals(receipt.get("status"))
                                        && (expiry instanceof Integer || expiry instanceof Long)
                                        && ((Number) expiry).longValue() == expiresAt) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every failed check above lands here, so false covers both an invalid receipt and a
        // cancelled guard.
        return false;
    }

    // Remembers an id; true if it was new. Keeps at most 2048, evicting the oldest.
    public boolean markSeen(String id) {
        // Duplicates return false without refreshing their position, so eviction follows first
        // sighting. Example: adding the 2049th distinct id removes the earliest one, leaving 2048.
        synchronized (this) {
            if (((LinkedHashSet) second).add(id)) {
                if (((LinkedHashSet) second).size() > 2048) {
                    Iterator iterator = ((LinkedHashSet) second).iterator();
                    iterator.next();
                    iterator.remove();
                }
                return true;
            }
        }
        return false;
    }

    // GET when body is null, else POST of JSON; responses are capped at 8 KiB.
    public String request(String path, String body, Cancellable guard) throws IOException {
        // The guard is checked before connecting, again before the body is written and on every
        // chunk read, so cancellation aborts each stage with an IOException.
        if (!guard.getAsBoolean()) {
            throw new InterruptedIOException();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(((String) first).concat(path)).openConnection();
        try {
            // Both timeouts are 3.5 seconds, so a stalled server fails each phase instead of
            // blocking the calling thread indefinitely.
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setUseCaches(false);
            // Redirects are not followed; a 3xx answer fails the status check below, keeping
            // requests on the configured host.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length streaming sends the exact byte count rather than buffering the
                // whole body first.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    if (!guard.getAsBoolean()) {
                        throw new InterruptedIOException();
                    }
                    outputStream.write(bytes);
                }
            }
            // A declared length over 8192 fails early; an unknown length (-1) passes here and is
            // bounded by the read loop.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 8192L) {
                throw new IOException();
            }
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = inputStream.read(chunk)) != -1) {
                    // Example: with 8000 bytes held and 300 more read, 8300 exceeds 8192 and the
                    // request fails rather than truncating.
                    if (stream.size() + read > 8192 || !guard.getAsBoolean()) {
                        throw new IOException();
                    }
                    stream.write(chunk, 0, read);
                }
                return stream.toString("UTF-8");
            }
        } finally {
            // Runs on success, error or cancellation, releasing the connection.
            connection.disconnect();
        }
    }
}
