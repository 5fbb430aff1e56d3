/*
 * A stand-in for the app's one server (BuildConfig.SERVER_URL), used by tests and the start, not by
 * the app. It runs in-process through start(port), in the same Robolectric JVM as the app, on the
 * JDK and Android's org.json. It speaks HTTPS with a self-signed certificate for 127.0.0.1 made by
 * keytool, signs lease tickets and direct permits with its own RSA key (which the app's pinned hash
 * refuses, as it should), and keeps everything in memory: accounts by email with random bearers,
 * profiles, presence by coarse cell, hellos, chats, blocks and reports, selfie, direct-link and
 * relay-test challenges and one update release. Licences are never sold here: the checkout route
 * always refuses. Email codes are printed on the console instead of mailed.
 */
package org.quavoro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class MeetServer implements HttpHandler {
    static final class Account {
        String id, email, channel = "internet", device = "", mode = "off", cell = "";
        long until, seen;
        final Map<String, Object> profile = new LinkedHashMap<>();
    }

    static final class Event {
        String id, probe;
        long until;
        final Map<String, String> nodes = new HashMap<>();
        final List<Object> observations = new ArrayList<>();
    }

    static final class Refusal extends RuntimeException {
        final int status;
        final String reason;
        Refusal(int status, String error, String reason) { super(error); this.status = status; this.reason = reason; }
    }

    final SecureRandom random = new SecureRandom();
    final KeyPair key;
    final HttpsServer http;
    final ExecutorService threads = Executors.newCachedThreadPool();
    final SSLSocketFactory clientFactory;
    final Map<String, Account> accounts = new HashMap<>(), byEmail = new HashMap<>(), bearers = new HashMap<>();
    /** email -> {code, until}; challenge -> {subject, until}; pair "a|b" (sorted) -> {from, to, state}. */
    final Map<String, String[]> codes = new HashMap<>(), challenges = new HashMap<>(), hellos = new HashMap<>();
    final Map<String, List<Object>> messages = new HashMap<>();
    final Map<String, Event> events = new HashMap<>();
    final Set<String> blocks = new HashSet<>(), clientIds = new HashSet<>();
    final List<Object> reports = new ArrayList<>();
    int releaseVersion;
    String releaseSha;
    byte[] releaseBytes;

    public static MeetServer start(int port) throws Exception { return new MeetServer(port); }

    MeetServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        Path file = Files.createTempFile("meet-server", ".p12");
        Files.delete(file);
        char[] password = "meet-server".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", "meet-server", "-keypass", "meet-server")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the server certificate");
        KeyStore identity = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { identity.load(in, password); }
        Files.delete(file);
        trust.load(null, null);
        trust.setCertificateEntry("server", identity.getCertificate("server"));
        // The JDK's own TLS, even where a test host puts another provider first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        keys.init(identity, password);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        trusted.init(trust);
        SSLContext serverTls = SSLContext.getInstance("TLS", "SunJSSE"), clientTls = SSLContext.getInstance("TLS", "SunJSSE");
        serverTls.init(keys.getKeyManagers(), null, null);
        clientTls.init(null, trusted.getTrustManagers(), null);
        clientFactory = clientTls.getSocketFactory();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        http.createContext("/", this);
        http.setExecutor(threads);
        http.start();
    }

    public String url() { return "https://127.0.0.1:" + http.getAddress().getPort(); }

    /** Trusts this server's own certificate, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory clientSocketFactory() { return clientFactory; }

    /**
     * Publishes a release served at /updates/<sha256>.apk; a null sha256 announces the bytes' own
     * hash, another value lets a test announce a hash the bytes don't have. Null bytes withdraw it.
     */
    public synchronized void setRelease(int versionCode, String sha256, byte[] apk) throws Exception {
        releaseVersion = versionCode;
        releaseBytes = apk;
        releaseSha = apk == null ? null : sha256 != null ? sha256 : hex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    /** The last email code "mailed" to this address, as its owner would read it. */
    public synchronized String mailbox(String email) {
        return codes.get(email.trim().toLowerCase(Locale.ROOT))[0];
    }

    /** Sets an account's meet channel ("internet" or "direct"), as the operator would. */
    public synchronized void setChannel(String email, String channel) {
        byEmail.get(email.trim().toLowerCase(Locale.ROOT)).channel = channel;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] in = exchange.getRequestBody().readAllBytes();
            Map<String, Object> body = new HashMap<>();
            if (in.length > 0) {
                JSONObject json = new JSONObject(new String(in, StandardCharsets.UTF_8));
                json.keys().forEachRemaining(name -> body.put(name, json.opt(name)));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (path.startsWith("/updates/")) {
                    if (releaseBytes == null || !path.equals("/updates/" + releaseSha + ".apk"))
                        throw new Refusal(404, "No such file", "");
                    out = releaseBytes;
                    type = "application/vnd.android.package-archive";
                } else {
                    out = new JSONObject((Map<?, ?>) route(path, body, auth == null ? "" : auth.replaceFirst("^Bearer ", "")))
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            out = new JSONObject(refusal.reason.isEmpty() ? Map.of("error", refusal.getMessage())
                    : Map.of("error", refusal.getMessage(), "reason", refusal.reason)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception failure) {
            status = 400;
            out = new JSONObject(Map.of("error", "Bad request: " + failure.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream response = exchange.getResponseBody()) { response.write(out); }
    }

    Object route(String path, Map<String, Object> body, String bearer) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            case "/v1/control/key":
                return Map.of("key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
            case "/v1/register/email-code": {
                String email = text(body, "email").trim().toLowerCase(Locale.ROOT);
                if (email.indexOf('@') <= 0) throw new Refusal(400, "Enter a valid email address.", "");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(email, new String[] {code, Long.toString(now + 600)});
                System.out.println("Email code for " + email + ": " + code);
                return Map.of();
            }
            case "/v1/register": {
                String email = text(body, "login").trim().toLowerCase(Locale.ROOT), password = text(body, "password");
                String[] code = codes.get(email);
                if (code == null || !code[0].equals(text(body, "code")) || now > Long.parseLong(code[1]))
                    throw new Refusal(400, "The email code is wrong or has expired.", "email_verification_required");
                if (password.length() < 8 || password.length() > 64)
                    throw new Refusal(400, "Use 8-64 characters for the password.", "");
                if (byEmail.containsKey(email)) throw new Refusal(409, "An account with this email already exists.", "");
                codes.remove(email);
                Account account = new Account();
                account.id = hex(bytes(8));
                account.email = email;
                account.profile.put("nickname", text(body, "nickname"));
                account.profile.put("gender", text(body, "gender"));
                account.profile.put("bio", "");
                account.profile.put("interests", List.of());
                account.profile.put("photo", text(body, "avatar"));
                account.profile.put("selfie", false);
                accounts.put(account.id, account);
                byEmail.put(email, account);
                return signIn(account);
            }
            case "/v1/control/lease":
                return Map.of("ticket", lease(account(bearer), now));
            case "/v1/control/whop":
                throw new Refusal(403, "A subscription is required.", "subscription_required");
            case "/v1/update/android_meet":
                if (releaseBytes == null) throw new Refusal(404, "No release is published.", "");
                return Map.of("versionCode", releaseVersion, "sha256", releaseSha,
                        "url", url() + "/updates/" + releaseSha + ".apk");
            default:
                if (!path.startsWith("/v1/")) throw new Refusal(404, "Unknown route", "");
                return pilot(path.substring(4), body, account(bearer), now);
        }
    }

    Object pilot(String route, Map<String, Object> body, Account me, long now) throws Exception {
        switch (route) {
            case "profile/get":
                return me.profile;
            case "profile/save":
                for (String field : new String[] {"nickname", "bio", "interests", "gender"})
                    if (body.containsKey(field)) me.profile.put(field, body.get(field));
                // A gallery photo is no live selfie.
                if (body.containsKey("photo")) { me.profile.put("photo", body.get("photo")); me.profile.put("selfie", false); }
                return me.profile;
            case "presence": {
                String mode = text(body, "mode");
                if (!mode.matches("15m|always|off")) throw new Refusal(400, "Unknown visibility mode.", "");
                if (!mode.equals("off")) me.cell = cell(body);
                me.mode = mode;
                me.seen = now;
                me.until = mode.equals("15m") ? now + 900 : 0;
                return Map.of("mode", mode, "until", me.until);
            }
            case "presence/pulse":
                if (!visible(me, now)) { me.mode = "off"; return Map.of("mode", "off"); }
                me.cell = cell(body);
                me.seen = now;
                return Map.of("mode", me.mode, "until", me.until);
            case "nearby": {
                List<Object> nearby = new ArrayList<>();
                if (visible(me, now)) for (Account other : accounts.values())
                    if (other != me && visible(other, now) && near(me.cell, other.cell) && !blocks.contains(pair(me, other)))
                        nearby.add(card(other, false));
                return Map.of("nearby", nearby);
            }
            case "peers", "threads": {
                List<Object> list = new ArrayList<>();
                for (String[] hello : hellos.values()) {
                    if (!hello[0].equals(me.id) && !hello[1].equals(me.id)) continue;
                    Account other = accounts.get(hello[0].equals(me.id) ? hello[1] : hello[0]);
                    if (blocks.contains(pair(me, other))) continue;
                    list.add(Map.of("peer", card(other, hello[2].equals("accepted")), "state", stateFor(hello, me)));
                }
                return Map.of(route, list);
            }
            case "hello": {
                Account other = peer(body, me);
                if (hellos.containsKey(pair(me, other))) throw new Refusal(409, "You have already said hello to this person.", "");
                hellos.put(pair(me, other), new String[] {me.id, other.id, "pending"});
                return Map.of("state", "outgoing");
            }
            case "respond": {
                String[] hello = hellos.get(pair(me, peer(body, me)));
                if (hello == null || !hello[1].equals(me.id) || !hello[2].equals("pending"))
                    throw new Refusal(409, "There is no hello waiting for your answer.", "");
                hello[2] = Boolean.TRUE.equals(body.get("accept")) ? "accepted" : "declined";
                return Map.of("state", hello[2]);
            }
            case "chat/send": {
                Account other = peer(body, me);
                String[] hello = hellos.get(pair(me, other));
                String text = text(body, "text").trim();
                if (hello == null || !hello[2].equals("accepted")) throw new Refusal(403, "You can chat once the hello is accepted.", "");
                if (text.isEmpty() || text.length() > 1000) throw new Refusal(400, "Write a message of at most 1000 characters.", "");
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("id", hex(bytes(8)));
                message.put("sender", me.id);
                message.put("text", text);
                message.put("at", now);
                if (clientIds.add(me.id + ":" + text(body, "client_id")))
                    messages.computeIfAbsent(pair(me, other), k -> new ArrayList<>()).add(message);
                return message;
            }
            case "chat/list":
                return Map.of("messages", messages.getOrDefault(pair(me, peer(body, me)), List.of()));
            case "block":
                blocks.add(pair(me, peer(body, me)));
                return Map.of();
            case "report": {
                Account other = person(body, me);
                if (clientIds.add(me.id + ":" + text(body, "client_id"))) {
                    reports.add(Map.of("reporter", me.id, "peer", other.id, "reason", text(body, "reason"), "at", now));
                    System.out.println("Report: " + me.id + " reported " + other.id + " for " + text(body, "reason"));
                }
                return Map.of();
            }
            case "selfie/challenge":
                return Map.of("challenge", issue("selfie:" + me.id, hex(bytes(16)), now));
            case "selfie/confirm":
                if (!take(text(body, "challenge"), "selfie:" + me.id, now) || text(body, "photo").isEmpty())
                    throw new Refusal(400, "The live photo challenge has expired. Take the photo again.", "");
                me.profile.put("photo", text(body, "photo"));
                me.profile.put("selfie", true);
                return me.profile;
            case "control/direct/challenge":
                if (!me.channel.equals("direct")) throw new Refusal(403, "This account doesn't use Bluetooth pilot access.", "");
                return Map.of("challenge", issue("direct:" + me.id + ":" + text(body, "public_key"), hex(bytes(16)), now));
            case "control/direct/register": {
                String publicKey = text(body, "public_key"), challenge = text(body, "challenge");
                String fingerprint = fingerprint(publicKey);
                if (!me.channel.equals("direct") || !me.device.isEmpty() || !Boolean.TRUE.equals(body.get("consent"))
                        || !take(challenge, "direct:" + me.id + ":" + publicKey, now)
                        || !verified(publicKey, "selam/direct/enroll/v1\n" + challenge + "\n" + fingerprint, text(body, "signature")))
                    throw new Refusal(403, "This phone could not be linked to the account.", "");
                me.device = fingerprint;
                return Map.of("meet_device", fingerprint);
            }
            default:
                if (route.startsWith("control/relay-diagnostics/")) return diagnostics(route.substring(26), body, me, now);
                throw new Refusal(404, "Unknown route", "");
        }
    }

    /** A relay test is named by its 12-digit join code and lasts 10 minutes from its first join. */
    Object diagnostics(String step, Map<String, Object> body, Account me, long now) throws Exception {
        if (step.equals("challenge")) {
            String code = text(body, "join_code");
            if (!code.matches("[A-F0-9]{12}") || !Boolean.TRUE.equals(body.get("consent")))
                throw new Refusal(400, "Invalid test invitation", "");
            Event event = events.get(code);
            if (event == null || event.until <= now) {
                event = new Event();
                event.id = hex(bytes(8));
                event.probe = hex(bytes(16));
                event.until = now + 600;
                events.put(code, event);
            }
            return Map.of("event", event.id, "challenge", issue("diagnostic:" + me.id + ":" + event.id, hex(bytes(16)), now));
        }
        Event event = events.get(text(body, "join_code"));
        if (!step.equals("join")) for (Event known : events.values()) if (known.id.equals(text(body, "event"))) event = known;
        if (event == null || event.until <= now) throw new Refusal(404, "Test no longer active", "");
        if (step.equals("join")) {
            String challenge = text(body, "challenge");
            if (!take(challenge, "diagnostic:" + me.id + ":" + event.id, now) || !verified(text(body, "public_key"),
                    "selam/relay-diagnostic/join/v1\n" + event.id + "\n" + challenge, text(body, "signature")))
                throw new Refusal(403, "The test invitation could not be verified.", "");
            Map<String, Object> join = new LinkedHashMap<>();
            join.put("app", "android_meet");
            join.put("event", event.id);
            join.put("node", hex(bytes(8)));
            join.put("nonce", hex(bytes(16)));
            join.put("probe", event.probe);
            join.put("write_key", hex(bytes(32)));
            join.put("expires_in", event.until - now);
            join.put("source", event.nodes.isEmpty());
            event.nodes.put((String) join.get("node"), (String) join.get("write_key"));
            return join;
        }
        if (!text(body, "write_key").equals(event.nodes.get(text(body, "node"))))
            throw new Refusal(403, "Unknown test node", "");
        if (step.equals("leave")) event.nodes.remove(text(body, "node"));
        else if (step.equals("observe")) {
            event.observations.add(body);
            System.out.println("Relay test " + event.id + ": node " + text(body, "node") + " saw " + text(body, "peer")
                    + " at hop " + body.get("hop") + " (" + text(body, "role") + ")");
        } else throw new Refusal(404, "Unknown route", "");
        return Map.of();
    }

    Map<String, Object> signIn(Account account) {
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
        bearers.put(token, account);
        return Map.of("account", account.id, "token", token);
    }

    /** A free pilot lease for an hour; an enrolled phone also gets its direct permit for a day. */
    String lease(Account account, long now) throws Exception {
        Map<String, Object> lease = new LinkedHashMap<>();
        lease.put("v", 1);
        lease.put("kind", "lease");
        lease.put("app", "android_meet");
        lease.put("sub", account.id);
        lease.put("mode", "free");
        lease.put("min", 0);
        lease.put("iat", now);
        lease.put("exp", now + 3600);
        lease.put("pilot", true);
        lease.put("meet_channel", account.channel);
        if (!account.device.isEmpty()) {
            Map<String, Object> permit = new LinkedHashMap<>();
            permit.put("exp", now + 86400);
            permit.put("iat", now);
            permit.put("key", account.device);
            permit.put("kind", "direct_peer");
            permit.put("v", 1);
            lease.put("meet_device", account.device);
            lease.put("direct_cert", signed(permit));
        }
        return signed(lease);
    }

    /** base64url(JSON).base64url(SHA256withRSA), the form of tickets and permits. */
    String signed(Map<String, Object> payload) throws Exception {
        byte[] bytes = new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(bytes);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(bytes) + "." + encoder.encodeToString(signature.sign());
    }

    /** An ECDSA signature in standard Base64 by the Base64 X.509 key, over the text's bytes. */
    static boolean verified(String publicKey, String text, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception unreadable) {
            return false;
        }
    }

    String issue(String subject, String challenge, long now) {
        challenges.put(challenge, new String[] {subject, Long.toString(now + 300)});
        return challenge;
    }

    /** Each challenge answers once, for its own subject, within five minutes. */
    boolean take(String challenge, String subject, long now) {
        String[] issued = challenges.remove(challenge);
        return issued != null && issued[0].equals(subject) && now <= Long.parseLong(issued[1]);
    }

    Account account(String bearer) {
        Account account = bearers.get(bearer);
        if (account == null) throw new Refusal(401, "Sign in again.", "");
        return account;
    }

    Account peer(Map<String, Object> body, Account me) {
        Account other = person(body, me);
        if (blocks.contains(pair(me, other))) throw new Refusal(403, "This person isn't available.", "");
        return other;
    }

    /** The person named by "peer", blocked or not: one may report someone one has blocked. */
    Account person(Map<String, Object> body, Account me) {
        Account other = accounts.get(text(body, "peer"));
        if (other == null || other == me) throw new Refusal(404, "This person was not found.", "");
        return other;
    }

    static String pair(Account a, Account b) {
        return a.id.compareTo(b.id) < 0 ? a.id + "|" + b.id : b.id + "|" + a.id;
    }

    static String stateFor(String[] hello, Account me) {
        return !hello[2].equals("pending") ? hello[2] : hello[0].equals(me.id) ? "outgoing" : "incoming";
    }

    /** Photo and bio only once a hello is accepted. */
    static Map<String, Object> card(Account account, boolean full) {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("id", account.id);
        for (String field : full ? new String[] {"nickname", "gender", "interests", "selfie", "bio", "photo"}
                : new String[] {"nickname", "gender", "interests", "selfie"}) card.put(field, account.profile.get(field));
        return card;
    }

    /** "15m" lasts 15 minutes; either mode ends two minutes after the last pulse. */
    static boolean visible(Account account, long now) {
        return !account.mode.equals("off") && now - account.seen <= 120 && (account.until == 0 || now < account.until);
    }

    static String cell(Map<String, Object> body) {
        String cell = text(body, "cell");
        if (!cell.matches("[0-9]{1,4}:[0-9]{1,4}")) throw new Refusal(400, "Unknown area.", "");
        return cell;
    }

    /** The same or a neighbouring 0.1-degree cell. */
    static boolean near(String a, String b) {
        String[] one = a.split(":"), two = b.split(":");
        return Math.abs(Integer.parseInt(one[0]) - Integer.parseInt(two[0])) <= 1
                && Math.abs(Integer.parseInt(one[1]) - Integer.parseInt(two[1])) <= 1;
    }

    static String text(Map<String, Object> body, String name) {
        Object value = body.get(name);
        return value instanceof String text ? text : "";
    }

    static String fingerprint(String publicKey) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKey)));
    }

    byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
