/*
 * Holds per-account state for nearby meeting: an encrypted chat history, the device signing key
 * and permit check, and the direct mesh session with its BLE discovery. get swaps the static
 * instance when the account changes, resetting the old one. startDiscovery needs isDiscoverable,
 * then startSession, then a BleScanner, and reset undoes that work. Visibility, flags and profile
 * fields are stored as strings in a per-account SharedPreferences file. Most gates go through
 * matchesSubscription and isDirectReady.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.quavoro.meet.MainActivity;

public final class MeetSession {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static MeetSession instance;

    public final Context appContext;
    public final String chatId;

    public final SharedPreferences prefs;

    public final ChatHistory history = new ChatHistory();
    /**
     * Fingerprint of the signing public key, set by getKeyPair and compared with the enrolled
     * device.
     */
    public String publicKeyId = "";
    /**
     * certificate and deviceToken cache the last pair that isDirectReady verified, so the token is
     * verified again only when either one changes.
     */
    public String certificate = "", deviceToken = "", lastError = "";
    public DirectMeshSession session;
    public KeyPair keyPair;
    public volatile RelayProbeSession probe;
    /**
     * Wall-clock milliseconds returned by the verifier; direct mode counts as ready only while
     * this is later than now.
     */
    public long directExpiry;
    public final HashMap rssiByKey = new HashMap<>();
    public BleScanner discovery;
    public boolean active;
    public ServiceTask service;
    /**
     * Certificate the current session was built with; startSession rebuilds the session when this
     * differs from certificate.
     */
    public String permitCert = "";

    public MeetSession(ContextWrapper owner, String chatId) {
        appContext = owner.getApplicationContext();
        this.chatId = chatId;
        prefs = appContext.getSharedPreferences("meet-" + chatId, Context.MODE_PRIVATE);
        try {
            File file = new File(appContext.getNoBackupFilesDir(), "meet-chat-" + Integer.toHexString(chatId.hashCode()) + ".bin");
            SecretKey key = getOrCreateKey();
            if (file.exists()) {
                byte[] envelope = Files.readAllBytes(file.toPath());
                Cipher reader = Cipher.getInstance("AES/GCM/NoPadding");
                // The file holds a 12-byte GCM IV followed by the ciphertext and a 128-bit tag. A
                // tampered file or a different key makes doFinal throw into the catch below.
                reader.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, envelope, 0, 12));
                history.load(reader.doFinal(envelope, 12, envelope.length - 12));
            }
            // Storage is attached only after a successful load, so an earlier failure leaves
            // history without a store and also skips the migration.
            history.storage = new HistoryStore(key, file);
            SharedPreferences.Editor migration = prefs.edit();
            boolean changed = false;
            /* Tercihlerdeki "log." kayıtları şifreli sohbet geçmişine taşınır. */
            for (String stored : new ArrayList<String>(prefs.getAll().keySet())) {
                if (stored.startsWith("log.")) {
                    history.importText(stored.substring(4), prefs.getString(stored, ""), System.currentTimeMillis());
                    migration.remove(stored);
                    changed = true;
                }
            }
            if (changed) migration.commit();
        } catch (Exception error) {
            lastError = AuthUtil.localize("Sohbet kayd\u0131 a\u00e7\u0131lamad\u0131",
                    "Couldn't open the conversation history");
        }
    }

    /**
     * Example: the instance was built for "a" and the account is now "b", so the old one is set to
     * "off" and reset, and a new session for "b" replaces it.
     */
    public static MeetSession get(ContextWrapper owner) {
        String accountId = ApiClient.getAccountSub(owner);
        MeetSession current = instance;
        if (current == null || !current.chatId.equals(accountId)) {
            if (current != null) {
                current.setVisibility("off");
                current.reset();
            }
            instance = new MeetSession(owner, accountId);
        }
        return instance;
    }

    public final boolean hasInternetOrDirect() {
        return matchesSubscription("internet")
                || matchesSubscription("direct");
    }

    /**
     * Pilot status needs a valid lease whose cached JSON has pilot set to true; a missing lease or
     * a missing flag counts as false.
     */
    public static boolean isPilot(Context owner) {
        if (!ApiClient.hasValidLease(owner)) return false;
        JSONObject lease = ApiClient.getCachedLease(owner);
        return lease != null && lease.optBoolean("pilot", false);
    }

    /**
     * All entries go in one commit. Keys and values must be Strings, and a failed commit throws,
     * so callers know that nothing was saved.
     */
    public final void putPrefs(Map values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
            editor.putString((String) entry.getKey(), (String) entry.getValue());
        }
        if (!editor.commit()) {
            throw new IllegalStateException(AuthUtil.localize("Selam durumu cihazda kaydedilemedi.",
                    "Couldn't save the hello on this device."));
        }
    }

    /**
     * Creates the per-account 256-bit AES/GCM key on first use; purpose 3 is encrypt plus decrypt.
     * The history file can only be read with the key under this alias.
     */
    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        return getOrCreateKey("meet-chat-v1-" + chatId);
    }

    /** The same kind of key under any alias; AuthUtil keeps the bearer's under its own. */
    public static SecretKey getOrCreateKey(String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, 3)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding")
                    .setKeySize(256).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(alias, null);
    }

    /**
     * With create false and no stored key this returns null, which isDirectReady treats as not
     * ready; purpose 12 is sign plus verify. Once the pair is cached, the flag no longer matters.
     */
    public final synchronized KeyPair getKeyPair(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        if (keyPair != null) return keyPair;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String alias = "meet-v3-sign-" + chatId;
        if (!keyStore.containsAlias(alias)) {
            if (!create) return null;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, 12)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").build());
            generator.generateKeyPair();
        }
        keyPair = new KeyPair(keyStore.getCertificate(alias).getPublicKey(), (PrivateKey) keyStore.getKey(alias, null));
        publicKeyId = DirectMeshSession.fingerprint(keyPair.getPublic());
        return keyPair;
    }

    /**
     * Needs the direct channel, a certificate, and a pilot-enrolled device fingerprint equal to
     * this key's fingerprint. Crypto or IO errors return false instead of throwing.
     */
    public final synchronized boolean isDirectReady() {
        if (!matchesSubscription("direct")) return false;
        try {
            String enrolledDevice = ApiClient.getPilotField(appContext, "meet_device");
            String cert = ApiClient.getPilotField(appContext, "direct_cert");
            if (enrolledDevice.isEmpty() || cert.isEmpty()
                    || getKeyPair(false) == null || !enrolledDevice.equals(publicKeyId)) return false;
            String key = ApiClient.getDirectKey(appContext);
            // If verifyToken throws, the cached pair stays unchanged, so the next call tries
            // verification again.
            if (!cert.equals(certificate) || !key.equals(deviceToken)) {
                directExpiry = new PeerTokenVerifier(key, cert).verifyToken(publicKeyId, cert, System.currentTimeMillis());
                certificate = cert;
                deviceToken = key;
            }
            return directExpiry > System.currentTimeMillis();
        } catch (GeneralSecurityException | IOException ignored) {
            return false;
        }
    }

    /**
     * An existing session is reused while permitCert matches. A renewed certificate resets
     * everything and builds a new session with the signing key and a verifier for the current key
     * and certificate.
     */
    public final void startSession() throws IOException, GeneralSecurityException {
        if (!isDirectReady()) throw new GeneralSecurityException(
                AuthUtil.localize("E\u015flenmi\u015f pilot cihaz\u0131 ve ge\u00e7erli belge gerekli.",
                        "A linked pilot device and a valid permit are required."));
        if (session != null && permitCert.equals(certificate)) return;
        reset();
        PeerTokenVerifier verifier = new PeerTokenVerifier(ApiClient.getDirectKey(appContext), certificate);
        session = new DirectMeshSession(getKeyPair(false), this,
                new DirectEnrollTask(this, 0), verifier);
        session.store = history;
        session.relayEnabled = isFlagSet("relay");
        permitCert = certificate;
    }

    public final boolean isVisible(String key) {
        if (!isDiscoverable() || session == null) return false;
        return session.listPeers(false).contains(key) || getDiscoveredIds().contains(key);
    }

    /**
     * The lookup goes from peer key to route name to RSSI. Mesh-routed names and missing entries
     * give Integer.MIN_VALUE, so only directly heard peers report a strength.
     */
    public final int getRssi(String key) {
        if (session == null) return Integer.MIN_VALUE;
        String name = (String) session.routes.get(key);
        if (MeshRouter.isMeshName(name)) name = null;
        if (name == null) return Integer.MIN_VALUE;
        Integer rssi = (Integer) rssiByKey.get(name);
        return rssi == null ? Integer.MIN_VALUE : rssi;
    }

    /**
     * Returns an immutable empty set unless the extendedDiscovery flag is set and the device is
     * discoverable.
     */
    public final Set getDiscoveredIds() {
        if (session == null || !isFlagSet("extendedDiscovery")
                || !isDiscoverable()) return Collections.emptySet();
        return session.listPeers(true);
    }

    /**
     * The session field itself is not cleared, so a later startSession with the same certificate
     * reuses this emptied, stopped session.
     */
    public final void reset() {
        stopDirect();
        if (session != null) {
            HashMap peers = session.peers;
            // Each peer gets a signed kind-6 message with a random UUID while its keys still
            // exist. Send failures are ignored, so teardown always finishes.
            for (String key : (HashSet<String>) session.listPeers(false)) {
                try {
                    session.sendSigned(key, 6, DirectMeshSession.packStrings(UUID.randomUUID().toString()));
                } catch (Exception ignored) {
                }
            }
            session.running = false;
            MeshRouter router = session.circuitManager;
            // Circuits are closed from a snapshot of the values, not from the live map.
            ArrayList circuits = new ArrayList<>(router.links.values());
            for (Object circuit : circuits) router.closeCircuit((PeerLink) circuit, false);
            PeerSync sync = router.peerSync;
            ((LinkedHashMap) sync.pendingTasks).clear();
            ((HashMap) sync.peerRecords).clear();
            ((LinkedHashMap) sync.pairCooldowns).clear();
            router.seen.clear();
            router.pending.clear();
            router.relayQueue.clear();
            RouteTable table = router.table;
            table.routes.clear();
            table.neighbors.clear();
            table.expiries.clear();
            ((HashMap) table.cache.entries).clear();
            table.current = null;
            session.pinnedKeys.clear();
            // Secrets are wiped before the peer map is emptied.
            for (SessionKeys keys : (Collection<SessionKeys>) peers.values()) keys.wipeSecrets();
            peers.clear();
            session.routes.clear();
            session.cards.clear();
            Relay relay = session.relayCache;
            synchronized (relay) {
                ((LinkedHashMap) relay.first).clear();
            }
            session.sentTo.clear();
        }
        if (discovery != null) discovery.stop();
        discovery = null;
        rssiByKey.clear();
    }

    /**
     * running must be true before refreshFlags, which otherwise keeps the extended and relay modes
     * off. A second call stops here once a scanner exists.
     */
    public final void startDiscovery() throws IOException, GeneralSecurityException {
        if (!isDiscoverable()) return;
        startSession();
        if (discovery != null) return;
        updateProfile();
        session.running = true;
        refreshFlags();
        discovery = new BleScanner(appContext, BleScanner.SERVICE_UUID, new Relay(this, session));
        discovery.start();
    }

    /**
     * Clearing probe first makes isActive report false at once; the session identity is cleared
     * only when a probe was running.
     */
    public final void stopDirect() {
        RelayProbeSession current = probe;
        probe = null;
        active = false;
        if (current != null) {
            if (session != null) session.setIdentity(null);
            current.stop();
        }
    }

    /**
     * Example: "15m" set at wall time T and uptime E stores until as T+900000, so the device is
     * visible at uptime E+600000 and hidden at E+900000. A missing visibleElapsed, or a reboot
     * that restarts elapsedRealtime, makes the window negative and hides the device unless until
     * is Long.MAX_VALUE.
     */
    public final boolean isDiscoverable() {
        long until = getUntil();
        long now = System.currentTimeMillis();
        long visibleAt;
        try {
            visibleAt = Long.parseLong(getPref("visibleElapsed"));
        } catch (Exception ignored) {
            visibleAt = Long.MAX_VALUE;
        }
        long visibleFor = SystemClock.elapsedRealtime() - visibleAt;
        if (until <= now || until != Long.MAX_VALUE && (visibleFor < 0 || visibleFor >= 900000)
                || !isDirectReady()) return false;
        for (String permission : new String[]{"android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"}) {
            if (appContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * A missing or unparsable value gives 0, which isDiscoverable treats as already expired.
     */
    public final long getUntil() {
        try {
            return Long.parseLong(getPref("until"));
        } catch (Exception invalid) {
            return 0;
        }
    }

    public final boolean isActive() {
        return active || probe != null && probe.isActive();
    }

    /**
     * "always" stores Long.MAX_VALUE and "15m" stores now plus 900000 ms. Any other mode stores 0,
     * which hides the device at once.
     */
    public final void setVisibility(String mode) {
        prefs.edit().putString("visibleElapsed", Long.toString(SystemClock.elapsedRealtime()))
                .putString("until", Long.toString("always".equals(mode) ? Long.MAX_VALUE
                : "15m".equals(mode) ? System.currentTimeMillis() + 900000
                : 0)).commit();
    }

    /**
     * The router is updated and ticked only when something changes, and switching relay on drops
     * anything left in the relay queue.
     */
    public final void refreshFlags() {
        if (session == null) return;
        boolean meshRunning = isDiscoverable() && session.running;
        boolean extended = meshRunning && isFlagSet("extendedDiscovery");
        boolean relay = meshRunning && isFlagSet("discoveryRelay");
        MeshRouter router = session.circuitManager;
        if (router.extended != extended || router.relay != relay) {
            if (relay && !router.relay) router.relayQueue.clear();
            router.extended = extended;
            router.relay = relay;
            router.tick();
        }
    }

    /**
     * Only the two discovery flags are accepted. Turning one on needs the device to be
     * discoverable, while turning one off is always written, as an empty string.
     */
    public final boolean setFlag(String key, boolean value) {
        if (!"extendedDiscovery".equals(key) && !"discoveryRelay".equals(key)
                || value && !isDiscoverable()
                || !prefs.edit().putString(key, value ? "1" : "").commit()) return false;
        refreshFlags();
        return true;
    }

    public final boolean isFlagSet(String key) {
        return "1".equals(getPref(key));
    }

    public final String getPref(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Example: chatId "a", lease sub "a", meet channel "direct" and a pilot lease make
     * matchesSubscription("direct") true. An empty chatId or a missing lease never matches.
     */
    public final boolean matchesSubscription(String channel) {
        if (chatId.isEmpty()) return false;
        Context owner = appContext;
        JSONObject lease = ApiClient.getCachedLease(owner);
        return chatId.equals(lease == null ? "" : lease.optString("sub")) && channel.equals(ApiClient.getMeetChannel(owner))
                && isPilot(owner);
    }

    public final void putPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Any failure only sets lastError; if the hello payload fails, the public card may already
     * have been replaced.
     */
    public final void updateProfile() {
        if (session == null) return;
        try {
            /* Herkese açık kartta açıklama ve fotoğraf yoktur; tam profil ayrıca hazırlanır. */
            session.ownPublicCard = UpdateUtils.buildSignedBody(truncate(getPref("nick"), 40),
                    "", truncate(getPref("interests"), 120), "", getPref("selfie"), getPref("gender"), false);
            session.ownProfile = buildHelloPayload();
        } catch (Exception tooLarge) {
            lastError = AuthUtil.localize("Profil \u00e7ok b\u00fcy\u00fck", "Profile is too large");
        }
    }

    /**
     * Invalid Base64 in a large photo throws IllegalArgumentException, which updateProfile reports
     * through lastError.
     */
    public final byte[] buildHelloPayload() throws IOException {
        String photo = getPref("photo");
        /* Büyük fotoğraf yeniden kodlanır; çözülemezse gönderilmez. */
        if (photo.length() > 16000) {
            byte[] bytes = Base64.getDecoder().decode(photo);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            photo = bitmap == null ? "" : MainActivity.encodePhoto(bitmap);
        }
        return UpdateUtils.buildSignedBody(truncate(getPref("nick"), 40), truncate(getPref("bio"), 160),
                truncate(getPref("interests"), 120), photo,
                getPref("selfie"), getPref("gender"), true);
    }

    /**
     * Cuts by UTF-16 char count; the value must not be null.
     */
    public static String truncate(String value, int limit) {
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    /**
     * An accepted state with an empty full card also falls back. Without a session the basic card
     * comes from these preferences; with one, the session's card cache wins over its stored copy.
     * Unparsable input gives a six-field placeholder.
     */
    public final String[] getNearbyPerson(String key) {
        String card = getPref("full." + key);
        /* Onaylanmadıysa tam kart yerine temel kart gösterilir. */
        if (!"accepted".equals(getPref("state." + key)) || card.isEmpty()) card = session == null ? getPref("card." + key)
                : (String) session.cards.getOrDefault(key, session.prefs.getPref("card." + key));
        try {
            return UpdateUtils.parseBundle(card);
        } catch (Exception invalid) {
            return new String[]{AuthUtil.localize("Yak\u0131ndaki ki\u015fi", "Nearby person"), "", "", "", "", ""};
        }
    }

}
