/*
 * Holds the state of one relay test this device takes part in. join trades an invitation code with
 * the server for event, node, probe and write-key credentials. onPeerMessage reports matching peer
 * announcements as observations, and stop or endTest ends the test. Fields are guarded by this
 * object's monitor, and the generation counter lets an in-flight join or queued work tell that its
 * test has ended. Network calls run outside the lock: join runs on the caller's thread, and
 * observations and end-of-test work run on the single-worker executor.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class RelayProbeSession {
    public final RelayDiagnosticsTask api;
    /**
     * The executor has at most one worker, which exits after ten idle seconds, and room for 24
     * queued tasks. DiscardPolicy silently drops any task beyond that.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(24), new NamedThreadFactory(1), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Keys of peer sightings already reported, capped at 24 per test and cleared by reset.
     */
    public final HashSet<String> seenKeys = new HashSet<>();
    /**
     * Increased by every join and every endTest. Work that captured an older value belongs to a
     * test that has since been replaced or ended.
     */
    public int generation;
    public String serverUrl = "", eventId = "", nodeId = "", probeId = "", inviteJson = "", writeKey = "";
    public int expectedHops = 2;
    public long expiresAt;
    public boolean joining, stopped;

    public RelayProbeSession(Context context, ProofCallable proof) {
        api = new RelayDiagnosticsTask(context.getApplicationContext(), proof);
    }

    public synchronized boolean isActive() {
        // An expired invitation is cleared on the first check after expiresAt, so a non-empty
        // inviteJson is the sole mark of an active test.
        if (!inviteJson.isEmpty() && SystemClock.elapsedRealtime() >= expiresAt) reset();
        return !inviteJson.isEmpty();
    }

    /**
     * Not synchronized itself; every caller here already holds the monitor.
     */
    public void reset() {
        serverUrl = eventId = nodeId = probeId = inviteJson = writeKey = "";
        expiresAt = 0;
        seenKeys.clear();
    }

    public synchronized void stop() {
        // stopped is never cleared, so after stop every later join fails with Test already active.
        if (stopped) return;
        stopped = true;
        endTest();
    }

    public void join(String server, String codeInput) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        // The code is trimmed and upper-cased first, so " abcdef012345 " becomes ABCDEF012345 and
        // passes. Exactly 12 hex digits are required.
        String code = codeInput.trim().toUpperCase(Locale.ROOT);
        if (server.isEmpty() || !code.matches("[A-F0-9]{12}")) {
            ThrowUtil.throwIoException("Invalid test invitation");
            return;
        }
        int myGeneration;
        // The claim is taken under the lock. A stopped session, a join in flight or a live test
        // refuses a second join. Otherwise the old state is cleared and the new generation is kept
        // as this join's own.
        synchronized (this) {
            if (stopped || joining || isActive())
                throw new IOException("Test already active");
            reset();
            myGeneration = ++generation;
            joining = true;
        }
        // Expiry is measured from before the request, so time spent waiting for the server counts
        // against the test's lifetime.
        long requestStartedAt = SystemClock.elapsedRealtime();
        try {
            JSONObject join = api.sendDiagnostic(server, "join",
                    new JSONObject().put("join_code", code).put("consent", true));
            if (!isCompatibleProduct(join)) throw new IOException("Unexpected test product");
            // Each credential must be lowercase hex of the given exact length, or an
            // IllegalArgumentException propagates after the finally block clears joining.
            String event = requireHexField(join, "event", 16);
            String node = requireHexField(join, "node", 16);
            String nonce = requireHexField(join, "nonce", 32);
            String newProbeId = requireHexField(join, "probe", 32);
            String keyFromServer = requireHexField(join, "write_key", 64);
            int seconds = join.getInt("expires_in");
            int hops = expectedHopsOf(join);
            // source must be a JSON boolean, and expires_in must be from 1 to 600 seconds.
            if (!(join.opt("source") instanceof Boolean) ||
                    seconds < 1 || seconds > 600)
                throw new IOException("Invalid test invitation");
            JSONObject invite = new JSONObject().put("event", event).put("node", node).put("nonce", nonce).put("probe", newProbeId).put("source", join.getBoolean("source"));
            // expected_hops is written only for three-hop tests, so a two-hop invitation keeps
            // five fields, which matches the field count onPeerMessage requires.
            if (hops == 3) invite.put("expected_hops", 3);
            synchronized (this) {
                // The result is installed only if no endTest or newer join changed the generation
                // meanwhile, and the expiry is still ahead. For example, with requestStartedAt
                // 1000 and 60 seconds, the expiry is 61000; a reply at 3000 leaves 58 seconds.
                if (myGeneration == generation) {
                    long localExpiresAt = requestStartedAt + seconds * 1000L;
                    if (SystemClock.elapsedRealtime() < localExpiresAt) {
                        serverUrl = server;
                        eventId = event;
                        this.nodeId = node;
                        probeId = newProbeId;
                        writeKey = keyFromServer;
                        expectedHops = hops;
                        join.getBoolean("source");
                        inviteJson = invite.toString();
                        expiresAt = localExpiresAt;
                        return;
                    }
                }
            }
            // Otherwise the membership the server just created is left again, outside the lock,
            // before the failure is reported.
            sendLeave(server, event, node, keyFromServer);
            throw new IOException("Test no longer active");
        } finally {
            synchronized (this) {
                // A newer join owns the joining flag. This covers normal completion, the expired-join race, and errors.
                if (myGeneration == generation) joining = false;
            }
        }
    }

    /**
     * Takes a snapshot of the credentials, raises the generation so older joins and queued work
     * see they are outdated, and clears state, all under one lock. Only a session that had a
     * server URL queues end-of-test work.
     */
    public void endTest() {
        final String server;
        final String endedEvent;
        final String myNode;
        final String myWriteKey;
        synchronized (this) {
            server = serverUrl;
            endedEvent = eventId;
            myNode = nodeId;
            myWriteKey = writeKey;
            generation++;
            joining = false;
            reset();
            // Drop queued work so the leave request runs next.
            if (!server.isEmpty()) {
                executor.getQueue().clear();
                executor.execute(new UiTask2(this, server, endedEvent, myNode, myWriteKey));
            }
        }
    }

    public boolean isCompatibleProduct(JSONObject response) {
        // A response with no app field is accepted; one that names an app must name exactly this
        // one.
        return !response.has("app") || "android_meet".equals(response.opt("app"));
    }

    public static String requireHexField(JSONObject object, String name, int length) {
        Object value = object.opt(name);
        // Non-string values, such as numbers, fail the same way as hex of the wrong length or in
        // uppercase.
        if (!(value instanceof String text) || !text.matches("[a-f0-9]{" + length + "}"))
            throw new IllegalArgumentException("Invalid test credential");
        return text;
    }

    public synchronized void onPeerMessage(int routeHops, String encodedMessage, String directDirection) {
        // An announcement is dropped unless a test is active, the hop count is from 0 to one below
        // expectedHops, and the text is present and at most 512 characters.
        if (!isActive() || routeHops < 0 || routeHops >= expectedHops ||
                encodedMessage == null || encodedMessage.length() > 512) return;
        // Any parse or validation failure, including an IllegalArgumentException from
        // requireHexField, silently discards the message.
        try {
            JSONObject peerMessage = new JSONObject(encodedMessage);
            // A peer message must carry exactly the invitation's field set: 5 fields, or 6 with
            // expected_hops for a three-hop test. It must also name this test's event and probe.
            int expectedFields = 5 + (expectedHops == 3 ? 1 : 0);
            if (peerMessage.length() != expectedFields ||
                    expectedHopsOf(peerMessage) != expectedHops ||
                    !eventId.equals(requireHexField(peerMessage, "event", 16)) || !probeId.equals(requireHexField(peerMessage, "probe", 32)) ||
                    !(peerMessage.opt("source") instanceof Boolean) ||
                    !isCompatibleProduct(peerMessage)) return;
            String peerNode = requireHexField(peerMessage, "node", 16);
            String peerNonce = requireHexField(peerMessage, "nonce", 32);
            // Our own node is ignored, and once 24 distinct sightings are recorded, all further
            // ones are dropped.
            if (peerNode.equals(nodeId) || seenKeys.size() >= 24) return;
            // Sightings are deduplicated on the combination of direction, hop count and peer node,
            // so the same peer seen at another hop or in another direction is reported again.
            if (!seenKeys.add(directDirection + ':' + routeHops + ':' + peerNode)) return;
            String url = serverUrl;
            // The URL and generation are read under the lock, and both travel with the observation
            // to the executor.
            int myGeneration = generation;
            JSONObject observation = new JSONObject().put("event", eventId).put("node", nodeId).put("probe", probeId).put("write_key", writeKey).put("peer", peerNode).put("peer_nonce", peerNonce).put("role", directDirection);
            observation.put("hop", routeHops);
            executor.execute(new ObserveTask(this, myGeneration, url, observation));
        } catch (Exception ignored) {
        }
    }

    /**
     * Best effort: any failure of the leave request is swallowed, so the caller's own error is the
     * one that surfaces.
     */
    public void sendLeave(String server, String event, String node, String key) {
        try {
            api.sendDiagnostic(server, "leave", new JSONObject().put("event", event).put("node", node).put("write_key", key));
        } catch (Exception ignored) {
        }
    }

    public static int expectedHopsOf(JSONObject value) {
        // A missing expected_hops means a two-hop test. Any present value other than the integer 2
        // or 3 is rejected.
        if (!value.has("expected_hops")) return 2;
        Object hopValue = value.opt("expected_hops");
        if (hopValue instanceof Integer hops && (hops == 2 || hops == 3)) return hops;
        ThrowUtil.throwIoException("Invalid test length");
        return 0;
    }
}
