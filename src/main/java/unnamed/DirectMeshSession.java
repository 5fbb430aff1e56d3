/*
 * Runs one device's side of a signed, encrypted peer messaging protocol over direct links and mesh
 * circuits. onPacket parses every envelope that sendEnvelope builds and drives the pairing state
 * machine. A kind 1 ephemeral-key exchange derives AES-GCM keys for each direction, kinds 2 and 7
 * swap permits and cards, and later kinds carry contact requests, answers, texts, receipts, intros
 * and relay frames. Several maps are shared: routes (peer id to route), peers (route to
 * SessionKeys), cards and pinnedKeys, while contact state lives in prefs under keys such as
 * "state.<id>". issueTicket builds relay tickets, refreshRelays and deliverTicket send them out,
 * and onPacket's kind 10 branch opens or forwards them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session state is held in plain HashMaps. refreshRelays synchronizes on this instance, and the
 * store and the rate limiter are locked only around their own updates shown here.
 */
public final class DirectMeshSession {
    /**
     * The unpadded base64url SHA-256 fingerprint of the identity public key. Envelopes carry it as
     * the target id, and sender fingerprints are compared against it.
     */
    public final String localId;
    /**
     * The long-term key pair. Its private key signs every envelope, and the encoding of its public
     * key is embedded in each one.
     */
    public final KeyPair identity;
    /**
     * Its host's BleScanner carries packets for direct routes in sendEnvelope.
     */
    public final DirectEnrollTask network;
    /**
     * Preference store that holds per-contact data under "state.", "hello.", "decided.", "card.",
     * "full.", "seen." and "helloAt." keys, each followed by the peer id.
     */
    public final MeetSession prefs;
    /**
     * Checks peer permits in kind 2 and kind 7 payloads. Its keyId is sent as this device's own
     * permit.
     */
    public final PeerTokenVerifier permitChecker;
    /**
     * Expiry of this device's own permit, set in the constructor. Once the clock passes it,
     * sending and receiving stop, and session validity is capped to it.
     */
    public final long permitExpiry;
    /**
     * When true, refreshRelays also pushes queued third-party frames, and kind 10 frames that no
     * contact can open are queued for forwarding.
     */
    public boolean relayEnabled;
    /**
     * Conversation history, per-contact keys and the shared keys used for relay tickets. block
     * locks it while removing a key pair.
     */
    public ChatHistory store = new ChatHistory();
    /**
     * Maps a route string to its SessionKeys. sendHello creates entries and forget removes them.
     */
    public final HashMap peers = new HashMap();
    /**
     * Maps a peer fingerprint to the route its session runs on. An entry is written only after a
     * kind 7 permit is accepted.
     */
    public final HashMap routes = new HashMap();
    /**
     * Maps a mesh route to the fingerprint expected on it. Envelopes on that route from any other
     * sender are dropped.
     */
    public final HashMap pinnedKeys = new HashMap();
    /**
     * Card sent in the kind 7 reply; it starts empty.
     */
    public byte[] ownPublicCard = {};
    /**
     * Profile bytes sent in every kind 8 intro; it starts empty.
     */
    public byte[] ownProfile = {};
    /**
     * Base64 of the card each peer sent in kind 7, keyed by peer fingerprint.
     */
    public final HashMap cards = new HashMap();
    /**
     * Per-sender queues of timestamps that limit kind 3 contact requests.
     */
    public final CacheMap rateLimiter = new CacheMap();
    /**
     * Records relay ids already seen and holds frames waiting to be forwarded.
     */
    public final Relay relayCache = new Relay(2);
    /**
     * Tickets from issueTicket, keyed by "kind:uuid" in insertion order, so the oldest is the
     * first key and is evicted past 200 entries.
     */
    public final LinkedHashMap tickets = new LinkedHashMap();
    /**
     * Maps a ticket key to the routes it was already sent to, so deliverTicket sends each ticket
     * once per route.
     */
    public final HashMap sentTo = new HashMap();
    /**
     * Handshakes, sends and packet handling all refuse while this is false.
     */
    public boolean running = false;
    /**
     * Source of the 12-byte envelope nonces.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Mesh circuit manager bound to this instance. disconnect cleans up its invites, links and
     * peer state.
     */
    public final MeshRouter circuitManager = new MeshRouter(this, new ClockSource());

    /**
     * The constructor fails unless this device's own fingerprint holds a permit under the
     * checker's own keyId at construction time.
     */
    public DirectMeshSession(KeyPair keyPair, MeetSession meetSession, DirectEnrollTask directEnrollTask, PeerTokenVerifier peerTokenVerifier) throws GeneralSecurityException {
        this.identity = keyPair;
        this.prefs = meetSession;
        this.network = directEnrollTask;
        String id = fingerprint(keyPair.getPublic());
        this.localId = id;
        this.permitChecker = peerTokenVerifier;
        // verifyToken returns 0 when the permit does not check out; otherwise it returns the
        // expiry that is kept in permitExpiry.
        long expiry = peerTokenVerifier.verifyToken(id, peerTokenVerifier.keyId, System.currentTimeMillis());
        this.permitExpiry = expiry;
        if (expiry == 0) {
            throw new GeneralSecurityException(AuthUtil.localize("Bu cihaz için doğrudan pilot belgesi gerekli.", "This device needs a direct pilot permit."));
        }
    }

    /**
     * Writes a big-endian two-byte length prefix and then the bytes. The 30000 cap keeps lengths
     * well inside the 65535 that an unsigned short can hold. For example, a 91-byte array becomes
     * 00 5B followed by the 91 bytes.
     */
    public static void writeChunk(DataOutputStream stream, byte[] value) throws IOException {
        if (value.length > 30000) {
            ThrowUtil.throwIoException("Paket çok büyük");
        } else {
            stream.writeShort(value.length);
            stream.write(value);
        }
    }

    /**
     * Reads a chunk written by writeChunk. The length must exceed neither maxLen nor the bytes
     * still available, so a forged prefix cannot force a large allocation or a short read. For the
     * ByteArrayInputStream sources used here, available is the exact remaining count.
     */
    public static byte[] readChunk(DataInputStream stream, int maxLen) throws IOException {
        int length = stream.readUnsignedShort();
        if (length > maxLen || length > stream.available()) {
            ThrowUtil.throwIoException("Boyut geçersiz");
            return null;
        }
        byte[] chunk = new byte[length];
        stream.readFully(chunk);
        return chunk;
    }

    /**
     * opmode 1 and 2 are Cipher.ENCRYPT_MODE and DECRYPT_MODE. The 12-byte iv and the aad must
     * match on both sides, and decryption throws AEADBadTagException, a BadPaddingException, when
     * the 16-byte tag fails.
     */
    public static byte[] gcmCrypt(int opmode, byte[] key, byte[] iv, byte[] data, byte[] aad) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        aesCipher.init(opmode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        aesCipher.updateAAD(aad);
        return aesCipher.doFinal(data);
    }

    /**
     * Concatenates writeUTF encodings, each a two-byte length plus modified UTF-8 bytes, so the
     * receiver reads them back with readUTF in the same order. For example, packStrings(id, "no")
     * with a 36-character id yields 2+36+2+2 = 42 bytes.
     */
    public static byte[] packStrings(String... values) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (String value : values) {
            out.writeUTF(value);
        }
        return buffer.toByteArray();
    }

    /**
     * The 32-byte digest in unpadded base64url is always 43 characters, which is the length
     * canAccept requires.
     */
    public static String fingerprint(PublicKey key) throws NoSuchAlgorithmException {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
    }

    /**
     * Looks up the route recorded for a peer id and sends only while isPeerActive holds. Otherwise
     * it returns false and queues nothing.
     */
    public final boolean sendSigned(String name, int kind, byte[] payload) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (isPeerActive(name, System.currentTimeMillis()) && this.routes.containsKey(name)) {
            return sendEnvelope((String) this.routes.get(name), kind, payload);
        }
        return false;
    }

    /**
     * Returns true only when name has a route whose session finished the kind 7 exchange, is
     * within its validity, and runs while the own permit is unexpired. Mesh routes also need a
     * usable invite.
     */
    public final boolean isPeerActive(String name, long now) {
        Object keys = this.peers.get(this.routes.get(name));
        boolean active = true;
        if (keys instanceof SessionKeys) {
            SessionKeys sessionKeys = (SessionKeys) keys;
            // established is set to true only at the end of the kind 7 exchange, so a false value here
            // means the handshake has not finished.
            if (!sessionKeys.checkValidAt(now) || !sessionKeys.established || !this.running || now >= this.permitExpiry) {
                return false;
            }
            String route = (String) this.routes.get(name);
            // On mesh routes, everything after the first six characters is used as the invite key.
            if (MeshRouter.isMeshName(route) && !this.circuitManager.canUseInvite(route.substring(6))) {
                return false;
            }
        } else {
            active = false;
        }
        return active;
    }

    /**
     * Tears down every route whose session was paired with the peer or pinned to it. It then drops
     * the peer's route and card, marks it blocked, deletes its stored key pair and clears its
     * saved full profile.
     */
    public final void block(String peer) {
        // Iterates over a copy of the keys because disconnect removes entries from peers.
        for (String route : new HashSet<String>(this.peers.keySet())) {
            Object keys = this.peers.get(route);
            if (keys instanceof SessionKeys) {
                SessionKeys sessionKeys = (SessionKeys) keys;
                if (peer.equals(sessionKeys.peerId) || peer.equals(this.pinnedKeys.get(route))) {
                    disconnect(route);
                }
            }
        }
        this.routes.remove(peer);
        this.cards.remove(peer);
        // Once "state.<peer>" is "blocked", canAccept, onPacket, peerIdFor and refreshRelays all
        // refuse the peer.
        this.prefs.putPrefs(Collections.singletonMap("state." + peer, "blocked"));
        synchronized (this.store) {
            this.store.removeKeyPair(peer);
        }
        this.prefs.putPref("full." + peer, "");
    }

    /**
     * Accepts only a 43-character base64url id that is not our own, is not blocked, and has no
     * route yet or already has this same route.
     */
    public final boolean canAccept(String peer, String route) {
        return peer != null && peer.matches("[A-Za-z0-9_-]{43}") && !this.localId.equals(peer) && !"blocked".equals(stateOf(peer)) && (this.routes.get(peer) == null || ((String) this.routes.get(peer)).equals(route));
    }

    /**
     * Returns the paired peer id for a direct route whose session is established, is recorded as
     * that peer's current route, is valid under both session and own permit, and is not blocked.
     * In every other case, and always for mesh routes, it returns an empty string.
     */
    public final String peerIdFor(String route) {
        if (MeshRouter.isMeshName(route)) {
            return "";
        }
        Object keys = this.peers.get(route);
        if ((keys instanceof SessionKeys) && ((SessionKeys) keys).established && route.equals(this.routes.get(((SessionKeys) keys).peerId)) && this.running && ((SessionKeys) keys).checkValidAt(System.currentTimeMillis()) && System.currentTimeMillis() < this.permitExpiry && !"blocked".equals(stateOf(((SessionKeys) keys).peerId))) {
            return ((SessionKeys) keys).peerId;
        }
        return "";
    }

    /**
     * Builds one envelope: magic, kind, send time, sender key, target id, transcript hash, nonce,
     * body chunk and signature. Bodies of kinds other than 1 are sealed with the session send key,
     * using the header written so far as AAD. Returns false when there is no session or key, or
     * when the link or circuit refuses the packet.
     */
    public final boolean sendEnvelope(String route, int kind, byte[] payload) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SessionKeys sessionKeys = (SessionKeys) this.peers.get(route);
        // kind 1 is the plaintext handshake; everything else needs the session send key
        if (sessionKeys == null || (kind != 1 && sessionKeys.sendKey == null)) {
            return false;
        }
        // Each envelope gets fresh random nonce bytes, because GCM must not see the same nonce
        // twice under one send key.
        byte[] nonce = new byte[12];
        this.random.nextBytes(nonce);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // envelope magic
        out.writeInt(1398361395);
        out.writeByte(kind);
        // The receiver rejects send times more than five minutes away from its own clock.
        out.writeLong(System.currentTimeMillis());
        writeChunk(out, this.identity.getPublic().getEncoded());
        // The hello goes out before the peer is paired, so its target id and transcript are empty,
        // and onPacket requires both to be empty for kind 1.
        out.writeUTF(kind == 1 ? "" : sessionKeys.peerId);
        writeChunk(out, kind == 1 ? new byte[0] : sessionKeys.transcriptHash);
        out.write(nonce);
        // toByteArray here snapshots the header up to the nonce, which is the same span that
        // onPacket takes as AAD through headerLength.
        writeChunk(out, kind != 1 ? gcmCrypt(Cipher.ENCRYPT_MODE, sessionKeys.sendKey, nonce, payload, buffer.toByteArray()) : payload);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(this.identity.getPrivate());
        // The signed bytes end after the body chunk, including its length prefix; onPacket
        // recomputes this span as signedLength.
        signer.update(buffer.toByteArray());
        writeChunk(out, signer.sign());
        byte[] packet = buffer.toByteArray();
        // Mesh routes go out as circuit traffic over the invite's named link; direct routes go
        // through the network host's BleScanner.
        if (MeshRouter.isMeshName(route)) {
            MeshRouter meshRouter = this.circuitManager;
            ExpiringToken invite = (ExpiringToken) meshRouter.invites.get(route.substring(6));
            if (invite == null || !meshRouter.canUseInvite(invite.token) || !MeshRouter.isSendable(packet) || !meshRouter.sendOnCircuit(invite.name, 2, invite.token, "", packet)) {
                return false;
            }
        } else {
            BleScanner link = this.network.session.discovery;
            if (link == null || !link.send(route, packet)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For accepted contacts only, re-sends every visible message as kind 5 (id and label). The
     * receiver dedupes by its "seen." preference and always acks with kind 9, so repeats are
     * harmless. Only messages still marked "Sırada" change to "Gönderildi", and only after a
     * successful send.
     */
    public final void flushQueued(String name) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (stateOf(name).equals("accepted")) {
            for (Message message : this.store.getVisibleMessages(name)) {
                if (sendSigned(name, 5, packStrings(message.id, message.text)) && "Sırada".equals(message.status)) {
                    this.store.editMessage(name, message.id, "Gönderildi");
                }
            }
        }
    }

    /**
     * Removes the session for a route, wipes its secrets, allows every ticket to be resent on that
     * route, and unmaps any peer ids and cards that pointed at it.
     */
    public final void forget(String name) {
        Object keys = this.peers.remove(name);
        if (keys instanceof SessionKeys) {
            ((SessionKeys) keys).wipeSecrets();
        }
        // Removing the route from each sentTo set lets deliverTicket send tickets again on a later
        // session over the same route.
        Iterator it = this.sentTo.values().iterator();
        while (it.hasNext()) {
            ((Set) it.next()).remove(name);
        }
        // Iterates over a copy because entries are removed during the loop.
        for (String peer : new HashSet<String>(this.routes.keySet())) {
            if (name.equals(this.routes.get(peer))) {
                this.routes.remove(peer);
                this.cards.remove(peer);
            }
        }
    }

    /**
     * Starts or repeats the kind 1 handshake on a route. It creates a SessionKeys if none exists
     * and sends its session id and public key, but only while the session is valid and not yet
     * established.
     */
    public final void sendHello(String peer) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long now = System.currentTimeMillis();
        if (this.running && this.permitExpiry > now) {
            Object keys = this.peers.get(peer);
            if (!(keys instanceof SessionKeys)) {
                // A new direct session is refused once the number of peers keys passing
                // EmptyCheckPredicate(0) reaches 8; mesh routes are not limited here.
                if (!MeshRouter.isMeshName(peer) && this.peers.keySet().stream().filter(new EmptyCheckPredicate(0)).count() >= 8) {
                    return;
                }
                keys = new SessionKeys();
                this.peers.put(peer, keys);
            }
            if (((SessionKeys) keys).checkValidAt(now) && !((SessionKeys) keys).established) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeUTF(((SessionKeys) keys).sessionId);
                writeChunk(out, ((SessionKeys) keys).publicKey.getEncoded());
                // The result is ignored. Calling again re-sends the same session id and key, which
                // the receiver's repeat-hello branch answers.
                sendEnvelope(peer, 1, buffer.toByteArray());
            }
        }
    }

    /**
     * For a mesh route, only its invite is removed. For a direct route, the session is forgotten
     * and the mesh router drops its state, tracker entry, pair record, links touching the route
     * and invites named after it.
     */
    public final void disconnect(String peerId) {
        if (MeshRouter.isMeshName(peerId)) {
            ExpiringToken invite = (ExpiringToken) this.circuitManager.invites.get(peerId.substring(6));
            if (invite != null) {
                this.circuitManager.removeInvite(invite, true);
                return;
            }
            return;
        }
        forget(peerId);
        MeshRouter meshRouter = this.circuitManager;
        meshRouter.peerStates.remove(peerId);
        meshRouter.tracker.entries.remove(peerId);
        meshRouter.peerSync.removeFor(peerId);
        // Iterates over copies because closeCircuit and removeInvite change the router's maps.
        Iterator links = new ArrayList(meshRouter.links.values()).iterator();
        while (links.hasNext()) {
            PeerLink link = (PeerLink) links.next();
            if (link.peerOf(peerId) != null) {
                meshRouter.closeCircuit(link, true);
            }
        }
        Iterator invites = new ArrayList(meshRouter.invites.values()).iterator();
        while (invites.hasNext()) {
            ExpiringToken invite = (ExpiringToken) invites.next();
            if (invite.name.equals(peerId)) {
                meshRouter.removeInvite(invite, false);
            }
        }
    }

    /**
     * Sends a fresh UUID, then a per-session counter, then the payload. On receipt, kinds 11 and
     * above read that counter and drop any value not above the last one seen. Any exception is
     * swallowed and reported as false.
     */
    public final boolean sendMessage(String name, int kind, byte[] payload) {
        if (peerIdFor(name).isEmpty()) {
            return false;
        }
        try {
            SessionKeys sessionKeys = (SessionKeys) this.peers.get(name);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(UUID.randomUUID().toString());
            // Pre-increments sendSequence, so a session whose counter is 0 sends 1 first.
            out.writeLong(++sessionKeys.sendSequence);
            out.write(payload);
            return sendEnvelope(name, kind, buffer.toByteArray());
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Builds a relay ticket for a message or receipt, derived from the pairwise shared key. The
     * 16-byte id is an HMAC over the uuid, the 8-byte tag is an HMAC over the id, and the AES key
     * uses a fixed label, so the contact can both recognise and open it. Returns null when the
     * store has no shared key.
     */
    public final CacheEntry issueTicket(String peer, int kind, String uuid, String sender, long targetExpiresAt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] sharedKey = this.store.computeSharedKey(peer);
        if (sharedKey == null) {
            return null;
        }
        String ticketKey = kind + ":" + uuid;
        CacheEntry cached = (CacheEntry) this.tickets.get(ticketKey);
        // A cached ticket is reused while it outlives targetExpiresAt. For example, a ticket built
        // at time T expires at T plus one day, and every refreshRelays call before then gets the
        // same one back.
        if (cached != null && cached.expiresAt > targetExpiresAt) {
            return cached;
        }
        // Adding kind to the "id" label keeps a message ticket and its receipt ticket for the same
        // uuid from sharing an id.
        byte[] ticketId = Arrays.copyOf(MessageCrypto.hmacSha256(sharedKey, "id" + kind, uuid.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] tag = MessageCrypto.hmacSha256(sharedKey, "tag", ticketId);
        byte[] encKey = MessageCrypto.hmacSha256(sharedKey, "enc");
        byte[] nonce = new byte[12];
        MessageCrypto.random.nextBytes(nonce);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // Sealed plaintext: kind, our id, the uuid and the sender argument, which the receiver
        // reads back as note kind, sender id, message id and text.
        out.writeByte(kind);
        out.writeUTF(this.localId);
        out.writeUTF(uuid);
        out.writeUTF(sender);
        Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
        aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new GCMParameterSpec(128, nonce));
        // The ticket id is the AAD, so a frame carrying a swapped id fails to decrypt.
        aesCipher.updateAAD(ticketId);
        // The first argument, 4, is the hop budget that is written into byte 1 of the frame; the
        // expiry is one day after targetExpiresAt.
        CacheEntry ticket = new CacheEntry(4, targetExpiresAt + 86400000, ticketId, Arrays.copyOf(tag, 8), nonce, aesCipher.doFinal(buffer.toByteArray()));
        this.tickets.put(ticketKey, ticket);
        this.relayCache.markSeen(ticket.key());
        // One entry is evicted per insert, so the map stays at 200 entries or fewer.
        if (this.tickets.size() > 200) {
            this.tickets.remove(this.tickets.keySet().iterator().next());
        }
        return ticket;
    }

    /**
     * Scans every stored preference key for a "state." entry equal to "outgoing", so the cost
     * grows with the whole preference store.
     */
    public final boolean hasOutgoing() {
        for (String key : this.prefs.prefs.getAll().keySet()) {
            if (key.startsWith("state.") && this.prefs.getPref(key).equals("outgoing")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes relay tickets to every established direct peer. These are kind 1 tickets for visible
     * messages from the last day in accepted conversations, still-valid kind 2 receipts, and, when
     * relaying is on, queued third-party frames. Exceptions are swallowed, so a failure ends the
     * pass quietly.
     */
    public final void refreshRelays() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (!this.running || this.permitExpiry <= now) {
                return;
            }
            try {
                ArrayList due = new ArrayList();
                for (String peer : this.store.conversationIds()) {
                    if (!stateOf(peer).equals("accepted")) {
                        continue;
                    }
                    for (Message message : this.store.getVisibleMessages(peer)) {
                        // 86400000 ms is one day, and older messages get no ticket.
                        if (now - message.timestamp > 86400000L) {
                            continue;
                        }
                        CacheEntry entry = issueTicket(peer, 1, message.id, message.text, now);
                        if (entry != null) {
                            due.add(entry);
                        }
                    }
                }
                // receipts for relayed messages that are still valid
                for (Object obj : this.tickets.entrySet()) {
                    Map.Entry entry = (Map.Entry) obj;
                    // Keys starting with "2:" are receipt tickets; due.contains keeps one from
                    // being sent twice in the same pass.
                    if (((String) entry.getKey()).startsWith("2:") && ((CacheEntry) entry.getValue()).expiresAt > now && !due.contains(entry.getValue())) {
                        due.add((CacheEntry) entry.getValue());
                    }
                }
                for (Object obj : new ArrayList(this.peers.entrySet())) {
                    Map.Entry entry = (Map.Entry) obj;
                    SessionKeys sessionKeys = (SessionKeys) entry.getValue();
                    String peerId = sessionKeys.peerId;
                    // Only direct, established, still-valid sessions with a known paired id
                    // receive tickets; blocked ids are skipped just below.
                    if (!MeshRouter.isMeshName((String) entry.getKey()) && sessionKeys.established && sessionKeys.checkValidAt(now) && !peerId.isEmpty()) {
                        if (stateOf(peerId).equals("blocked")) {
                            continue;
                        }
                        for (Object ticket : due) {
                            deliverTicket((String) entry.getKey(), (CacheEntry) ticket);
                        }
                        if (this.relayEnabled) {
                            for (Object ticket : this.relayCache.liveEntries(now)) {
                                deliverTicket((String) entry.getKey(), (CacheEntry) ticket);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the peer ids with active sessions, taking mesh routes when mesh is true and direct
     * routes otherwise.
     */
    public final HashSet listPeers(boolean mesh) {
        HashSet active = new HashSet();
        long now = System.currentTimeMillis();
        for (String peer : (Set<String>) this.routes.keySet()) {
            if (MeshRouter.isMeshName((String) this.routes.get(peer)) == mesh && isPeerActive(peer, now)) {
                active.add(peer);
            }
        }
        return active;
    }

    /**
     * Handles one envelope received on a route. It checks size, magic, kind range, clock skew,
     * sender fingerprint and pairing state, then verifies the signature over header and body. It
     * decrypts every kind except 1 with the session receive key, then dispatches on kind. Bad
     * input mostly returns silently, while parse and decryption errors propagate as exceptions.
     */
    public final void onPacket(String route, byte[] packet) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SessionKeys session = (SessionKeys) this.peers.get(route);
        long now = System.currentTimeMillis();
        // Packets are processed only on routes that already have a session in peers, and never
        // above 32768 bytes.
        if (!this.running || this.permitExpiry <= now || packet.length > BleScanner.MAX_MESSAGE || session == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        if (in.readInt() != 1398361395) {
            return;
        }
        int kind = in.readUnsignedByte();
        long sentAt = in.readLong();
        boolean mesh = MeshRouter.isMeshName(route);
        // Direct routes accept kinds 1 to 15 and mesh routes only 1 to 9, so circuit kinds 11 and
        // up never arrive over mesh. Send times must lie within five minutes of now.
        if (kind < 1 || kind > (mesh ? 9 : 15) || sentAt < now - 300000L || sentAt > 300000L + now || !session.checkValidAt(now)) {
            return;
        }
        // The sender key comes from the packet itself. Its fingerprint is the sender id, and the
        // signature check below ties the whole packet to that key.
        PublicKey senderKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(readChunk(in, 300)));
        String senderId = fingerprint(senderKey);
        String targetId = in.readUTF();
        // 32 is the SHA-256 transcript hash size; kind 1 carries an empty chunk here.
        byte[] transcript = readChunk(in, 32);
        byte[] nonce = new byte[12];
        in.readFully(nonce);
        // Drops our own echo, blocked senders and, on mesh routes, any sender except the
        // fingerprint pinned for that route.
        if (this.localId.equals(senderId) || stateOf(senderId).equals("blocked") || (mesh && !senderId.equals(this.pinnedKeys.get(route)))) {
            return;
        }
        if (kind == 1) {
            // A hello must have an empty target and transcript and arrive before the session is
            // established. If pairing already started, it must come from the same sender.
            if (!targetId.isEmpty() || transcript.length != 0 || session.established || (!session.peerId.isEmpty() && !session.peerId.equals(senderId))) {
                return;
            }
        } else {
            // Every later kind must be addressed to our id and come from the fingerprint paired in
            // this session's hello.
            if (!this.localId.equals(targetId) || !senderId.equals(session.peerId)) {
                return;
            }
            byte[] expected = session.transcriptHash;
            // Kinds 3 and up, except 7, also need a fully active session whose recorded route is
            // this one. Kinds 2 and 7 arrive during the permit exchange, before that holds.
            if (expected == null || !MessageDigest.isEqual(transcript, expected) || (kind >= 3 && kind != 7 && (!isPeerActive(senderId, now) || !route.equals(this.routes.get(senderId))))) {
                return;
            }
        }
        // headerLength marks the end of the nonce and matches the AAD snapshot in sendEnvelope;
        // signedLength marks the end of the body chunk.
        int headerLength = packet.length - in.available();
        byte[] body = readChunk(in, 26000);
        int signedLength = packet.length - in.available();
        byte[] signature = readChunk(in, 100);
        // Trailing bytes after the signature reject the packet.
        if (in.available() != 0) {
            return;
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(senderKey);
        verifier.update(packet, 0, signedLength);
        if (!verifier.verify(signature)) {
            return;
        }
        // Kinds other than 1 get here only after the hello branch set peerId, and that branch
        // also set receiveKey.
        byte[] plain = kind != 1 ? gcmCrypt(Cipher.DECRYPT_MODE, session.receiveKey, nonce, body, Arrays.copyOf(packet, headerLength)) : body;
        DataInputStream payload = new DataInputStream(new ByteArrayInputStream(plain));
        String messageId = payload.readUTF();
        // Every payload starts with a 36-character UUID string. For kind 1 it is the session id;
        // for other kinds it is a message or request id.
        if (messageId.length() != 36) {
            return;
        }
        if (kind == 1) {
            // 150 bytes bounds the peer's ephemeral X.509 key.
            byte[] peerKeyBytes = readChunk(payload, 150);
            if (payload.available() != 0) {
                return;
            }
            // On the first hello from this peer, the ephemeral key is checked, keys are derived
            // and kind 2 is sent. A later identical hello only re-sends kind 2.
            if (session.peerId.isEmpty()) {
                String ownId = this.localId;
                // The context string is hashed into the transcript, so circuit keys are bound to
                // the invite id while direct links use a fixed label.
                String context = mesh ? "eser/mesh/circuit/v1/".concat(route.substring(6)) : "selam/direct/gatt/v3";
                String ownSessionId = session.sessionId;
                ECPublicKey peerKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerKeyBytes));
                Key ownKey = session.publicKey;
                ECKey ownEcKey = (ECPublicKey) ownKey;
                // the peer's ephemeral key must use our curve and be a finite point on it
                boolean validKey = false;
                // Re-encoding must return the same bytes, which rejects alternative encodings of
                // the key.
                if (Arrays.equals(peerKeyBytes, peerKey.getEncoded())) {
                    ECParameterSpec peerParams = peerKey.getParams();
                    ECParameterSpec ownParams = ownEcKey.getParams();
                    if (peerParams.getCurve().equals(ownParams.getCurve()) && peerParams.getOrder().equals(ownParams.getOrder()) && peerParams.getGenerator().equals(ownParams.getGenerator()) && peerParams.getCofactor() == ownParams.getCofactor()) {
                        ECPoint point = peerKey.getW();
                        if (point != null && !ECPoint.POINT_INFINITY.equals(point)) {
                            BigInteger prime = ((ECFieldFp) ownParams.getCurve().getField()).getP();
                            BigInteger x = point.getAffineX();
                            BigInteger y = point.getAffineY();
                            // Both coordinates must lie in [0, p), and y² must equal x³ + a·x + b
                            // mod p; the right side is computed as ((x·x + a)·x + b) mod p.
                            validKey = x.signum() >= 0 && x.compareTo(prime) < 0 && y.signum() >= 0 && y.compareTo(prime) < 0
                                    && y.multiply(y).mod(prime).equals(x.multiply(x).add(ownParams.getCurve().getA()).multiply(x).add(ownParams.getCurve().getB()).mod(prime));
                        }
                    }
                }
                if (!validKey) {
                    throw new InvalidKeyException("Geçici P-256 anahtarı geçersiz.");
                }
                // transcript lists both sides in a fixed order so both peers hash the same bytes
                ByteArrayOutputStream transcriptBuffer = new ByteArrayOutputStream();
                DataOutputStream transcriptOut = new DataOutputStream(transcriptBuffer);
                transcriptOut.writeUTF(context);
                // The side with the smaller fingerprint writes its id, session id and key first.
                // For example, with ids "A…" and "B…", both devices hash the context, then A's
                // triple, then B's triple, and A sends with firstToSecond.
                boolean first = ownId.compareTo(senderId) < 0;
                if (first) {
                    byte[] encoded = ownKey.getEncoded();
                    transcriptOut.writeUTF(ownId);
                    transcriptOut.writeUTF(ownSessionId);
                    writeChunk(transcriptOut, encoded);
                }
                transcriptOut.writeUTF(senderId);
                transcriptOut.writeUTF(messageId);
                writeChunk(transcriptOut, peerKeyBytes);
                if (!first) {
                    byte[] encoded = ownKey.getEncoded();
                    transcriptOut.writeUTF(ownId);
                    transcriptOut.writeUTF(ownSessionId);
                    writeChunk(transcriptOut, encoded);
                }
                // The transcript hash keys the root HMAC. It is also carried in every later
                // envelope, where the receiver compares it.
                byte[] transcriptHash = MessageDigest.getInstance("SHA-256").digest(transcriptBuffer.toByteArray());
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(session.privateKey);
                agreement.doPhase(peerKey, true);
                byte[] shared = agreement.generateSecret();
                byte[] rootKey = null;
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(transcriptHash, "HmacSHA256"));
                    // Follows HKDF: extract the root as HMAC(transcriptHash, ECDH secret), then
                    // expand one block per direction as HMAC(root, label || 0x01).
                    rootKey = mac.doFinal(shared);
                    mac.init(new SecretKeySpec(rootKey, "HmacSHA256"));
                    Charset charset = StandardCharsets.US_ASCII;
                    mac.update("selam/direct/gatt/v3/first-to-second".getBytes(charset));
                    mac.update((byte) 1);
                    byte[] firstToSecond = mac.doFinal();
                    // doFinal resets the Mac but keeps the root key, so the second label is MACed
                    // from a clean state.
                    mac.update("selam/direct/gatt/v3/second-to-first".getBytes(charset));
                    mac.update((byte) 1);
                    byte[] secondToFirst = mac.doFinal();
                    // Each key is a 32-byte HMAC output, so gcmCrypt runs AES-256.
                    session.sendKey = first ? firstToSecond : secondToFirst;
                    session.receiveKey = first ? secondToFirst : firstToSecond;
                } finally {
                    // The ECDH secret and the root key are zeroed even if derivation throws.
                    Arrays.fill(shared, (byte) 0);
                    if (rootKey != null) {
                        Arrays.fill(rootKey, (byte) 0);
                    }
                }
                // Records the peer's id, session id and key so that a repeated hello can be
                // matched by the check below.
                session.peerId = senderId;
                session.peerSessionId = messageId;
                session.peerPublicKey = peerKeyBytes;
                session.transcriptHash = transcriptHash;
                // Discarding the ephemeral private key means this session can never derive keys
                // again.
                session.privateKey = null;
                // The kind 2 reply echoes the peer's session id, which the peer compares with its
                // own, and carries our permit key id.
                session.helloSent = sendEnvelope(route, 2, packStrings(session.peerSessionId, this.permitChecker.keyId));
                return;
            }
            // A repeated hello must match the recorded sender, session id and key byte for byte.
            if (!session.peerId.equals(senderId) || !session.peerSessionId.equals(messageId) || !Arrays.equals(session.peerPublicKey, peerKeyBytes)) {
                return;
            }
            session.helloSent = sendEnvelope(route, 2, packStrings(session.peerSessionId, this.permitChecker.keyId));
            return;
        } else if (kind != 2 && kind != 7) {
            // Kinds 11 and above are circuit traffic. They are passed to the mesh router only when
            // their sequence is above the last one seen.
            if (kind >= 11) {
                long sequence = payload.readLong();
                // An equal or older sequence is dropped, so a packet replayed within the
                // five-minute window is refused.
                if (sequence > session.lastSequence) {
                    session.lastSequence = sequence;
                    byte[] data = new byte[payload.available()];
                    payload.readFully(data);
                    this.circuitManager.onCircuitPacket(route, kind, data);
                    return;
                }
            } else {
                // Kind 3 is a contact request with nothing after its id.
                if (kind == 3 && payload.available() == 0) {
                    if (stateOf(senderId).isEmpty()) {
                        // at most three hello requests per sender in ten minutes
                        boolean allowed;
                        CacheMap limiter = this.rateLimiter;
                        synchronized (limiter) {
                            // One deque per sender, made by CollectionFactory(3), holds the times
                            // of that sender's accepted requests.
                            Deque deque = (Deque) limiter.entries.computeIfAbsent(senderId, new CollectionFactory(3));
                            while (!deque.isEmpty() && (Long) deque.peekFirst() <= now - 600000L) {
                                deque.removeFirst();
                            }
                            allowed = deque.size() < 3;
                            if (allowed) {
                                deque.addLast(now);
                                // Past 256 senders the whole map is cleared, which bounds memory
                                // but resets every sender's limit.
                                if (limiter.entries.size() > 256) {
                                    limiter.entries.clear();
                                }
                            }
                        }
                        if (allowed) {
                            // Stores the card, the request id and the "incoming" state, which
                            // respond later answers.
                            saveHello(senderId, messageId, "incoming");
                            this.prefs.putPref("helloAt." + senderId, Long.toString(now));
                        }
                    } else if (!messageId.equals(this.prefs.getPref("hello." + senderId)) && !stateOf(senderId).equals("accepted")) {
                        // A new request from a sender that already has a non-accepted state is
                        // refused with "no"; a repeat of the stored request id gets no reply.
                        sendSigned(senderId, 4, packStrings(messageId, "no"));
                    }
                }
                // An answer counts only for our own pending request id and only while we are still
                // "outgoing".
                if (kind == 4 && messageId.equals(this.prefs.getPref("hello." + senderId)) && stateOf(senderId).equals("outgoing")) {
                    String answer = payload.readUTF();
                    if (payload.available() == 0 && (answer.equals("yes") || answer.equals("no"))) {
                        // "yes" moves the contact to accepted, then sends our intro and flushes
                        // queued messages; "no" moves it to declined.
                        this.prefs.putPref("state." + senderId, answer.equals("yes") ? "accepted" : "declined");
                        if (answer.equals("yes")) {
                            sendIntro(senderId);
                            flushQueued(senderId);
                        }
                    }
                }
                if (kind == 5 && stateOf(senderId).equals("accepted")) {
                    String text = payload.readUTF();
                    // A text must be non-blank and at most 1000 chars.
                    if (payload.available() == 0 && !text.trim().isEmpty() && text.length() <= 1000) {
                        // The "seen." preference dedupes by sender and message id, but the kind 9
                        // ack below is sent every time so the sender can mark delivery.
                        if (!this.prefs.getPref("seen." + senderId + "." + messageId).equals("1")) {
                            this.prefs.putPref("seen." + senderId + "." + messageId, "1");
                            this.store.addMessage(senderId, messageId, false, text, now, "");
                        }
                        sendSigned(senderId, 9, packStrings(messageId));
                    }
                }
                // A kind 8 intro carries a profile of up to 22000 bytes and an optional 16-byte
                // ticket key.
                if (kind == 8 && stateOf(senderId).equals("accepted")) {
                    byte[] profile = readChunk(payload, 22000);
                    byte[] peerKey;
                    if (payload.available() > 0) {
                        peerKey = readChunk(payload, 16);
                    } else {
                        peerKey = new byte[0];
                    }
                    if (payload.available() == 0) {
                        // An empty profile leaves the stored one unchanged.
                        if (profile.length > 0) {
                            this.prefs.putPref("full." + senderId, Base64.getEncoder().encodeToString(profile));
                        }
                        if (peerKey.length == 16) {
                            this.store.storeOwnKey("peer." + senderId, peerKey);
                        }
                        // Replies with our own intro only if we have no key for this sender yet.
                        // sendIntro then stores one, so each side sends one intro in reply.
                        if (this.store.getKey("own." + senderId) == null) {
                            sendIntro(senderId);
                        }
                        // New keys may make tickets possible, so relays are refreshed immediately.
                        refreshRelays();
                    }
                }
                // A delivery ack marks our message with that id as "İletildi".
                if (kind == 9 && payload.available() == 0) {
                    this.store.editMessage(senderId, messageId, "İletildi");
                }
                // A kind 10 frame is laid out as marker 82, hop count, 8-byte big-endian expiry,
                // 16-byte id, 8-byte tag, 12-byte nonce, then the sealed body.
                if (kind == 10) {
                    byte[] frame = readChunk(payload, 6000);
                    if (payload.available() == 0) {
                        // 62 is the 46-byte header plus at least the 16-byte GCM tag.
                        if (frame.length < 62 || frame.length > 6000 || frame[0] != 82) {
                            ThrowUtil.throwIoException("Röle çerçevesi geçersiz");
                            return;
                        }
                        // The hop count is read unsigned; issueTicket starts it at 4, so larger
                        // values are refused.
                        int hops = frame[1] & 0xff;
                        if (hops > 4) {
                            ThrowUtil.throwIoException("Röle sınırı aşıldı");
                            return;
                        }
                        long expiresAt = 0L;
                        // Rebuilds the expiry from bytes 2 to 9, most significant first, as
                        // deliverTicket wrote them.
                        for (int i = 0; i < 8; i++) {
                            expiresAt = expiresAt << 8 | frame[i + 2] & 0xff;
                        }
                        byte[] id = Arrays.copyOfRange(frame, 10, 26);
                        byte[] tag = Arrays.copyOfRange(frame, 26, 34);
                        byte[] frameNonce = Arrays.copyOfRange(frame, 34, 46);
                        byte[] sealed = Arrays.copyOfRange(frame, 46, frame.length);
                        // latest is one day plus one minute ahead, which allows a minute of slack
                        // over the one-day ticket life.
                        long latest = 86460000L + now;
                        if (expiresAt > now && expiresAt <= latest) {
                            StringBuilder builder = new StringBuilder();
                            // The seen check is keyed by the lowercase hex of the id, so 16 bytes
                            // become 32 characters. Processing goes on only when markSeen returns
                            // true.
                            for (byte value : id) {
                                builder.append(String.format("%02x", value));
                            }
                            if (this.relayCache.markSeen(builder.toString())) {
                                // try to open the frame with each accepted contact; otherwise pass it on
                                boolean handled = false;
                                // Tries each accepted contact in turn. The 8-byte tag is compared
                                // first, so only a matching contact attempts decryption.
                                for (String peerId : this.store.conversationIds()) {
                                    if (stateOf(peerId).equals("blocked") || !stateOf(peerId).equals("accepted")) {
                                        continue;
                                    }
                                    byte[] sharedKey = this.store.computeSharedKey(peerId);
                                    if (sharedKey == null) {
                                        continue;
                                    }
                                    RelayNote note = null;
                                    try {
                                        if (MessageDigest.isEqual(Arrays.copyOf(MessageCrypto.hmacSha256(sharedKey, "tag", id), 8), tag)) {
                                            Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
                                            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageCrypto.hmacSha256(sharedKey, "enc"), "AES"), new GCMParameterSpec(128, frameNonce));
                                            aesCipher.updateAAD(id);
                                            DataInputStream sealedIn = new DataInputStream(new ByteArrayInputStream(aesCipher.doFinal(sealed)));
                                            // The fields mirror issueTicket's plaintext: kind,
                                            // sender id, message id, text.
                                            int noteKind = sealedIn.readUnsignedByte();
                                            String noteSender = sealedIn.readUTF();
                                            String noteId = sealedIn.readUTF();
                                            String noteText = sealedIn.readUTF();
                                            if (sealedIn.available() == 0 && noteId.length() == 36 && (noteKind == 1 || noteKind == 2)) {
                                                note = new RelayNote(noteKind, noteSender, noteId, noteText);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure here, including a bad GCM tag, just means
                                        // this contact's key did not open the frame.
                                        note = null;
                                    }
                                    if (note == null) {
                                        continue;
                                    }
                                    // Once any contact's key opens the frame, it is never
                                    // forwarded, even if the inner sender does not match.
                                    handled = true;
                                    // The inner sender must be the contact whose key opened the
                                    // frame; otherwise the frame is dropped.
                                    if (!note.senderId.equals(peerId)) {
                                        break;
                                    }
                                    // A receipt note marks our earlier message as delivered.
                                    if (note.kind == 2) {
                                        this.store.editMessage(peerId, note.messageId, "İletildi");
                                        break;
                                    }
                                    if (!this.prefs.getPref("seen." + peerId + "." + note.messageId).equals("1")) {
                                        this.prefs.putPref("seen." + peerId + "." + note.messageId, "1");
                                        this.store.addMessage(peerId, note.messageId, false, note.text, now, "");
                                    }
                                    // Answers with a receipt ticket for that message id and pushes
                                    // it out right away.
                                    issueTicket(peerId, 2, note.messageId, "", now);
                                    refreshRelays();
                                    break;
                                }
                                // Frames nobody here can open are forwarded only when relaying is
                                // on and at least one hop remains after this one.
                                if (!handled && this.relayEnabled && hops > 1) {
                                    Relay relay = this.relayCache;
                                    int remaining = hops - 1;
                                    CacheEntry entry = new CacheEntry(remaining, expiresAt, id, tag, frameNonce, sealed);
                                    synchronized (relay) {
                                        // Rechecks the expiry and skips ids already queued. At 96
                                        // queued frames, the oldest is evicted first.
                                        if (expiresAt > now && expiresAt <= latest && remaining > 0 && !((LinkedHashMap) relay.first).containsKey(entry.key())) {
                                            if (((LinkedHashMap) relay.first).size() >= 96) {
                                                Iterator it = ((LinkedHashMap) relay.first).keySet().iterator();
                                                it.next();
                                                it.remove();
                                            }
                                            ((LinkedHashMap) relay.first).put(entry.key(), entry);
                                        }
                                    }
                                    refreshRelays();
                                }
                            }
                        }
                    }
                }
                // Kind 6 with an empty body closes this route.
                if (kind == 6 && payload.available() == 0) {
                    disconnect(route);
                }
            }
        } else if (session.sessionId.equals(messageId) && session.helloSent && now < session.handshakeDeadline) {
            // Kinds 2 and 7 must echo our own session id, follow our kind 2 send and arrive before
            // the handshake deadline. Their first string is the permit key id checked for the
            // sender.
            long permitUntil = this.permitChecker.verifyToken(senderId, payload.readUTF(), now);
            if (permitUntil != 0L) {
                if (kind == 2) {
                    // On kind 2, replies once with kind 7 carrying our permit and card; permitSent
                    // blocks a second reply.
                    if (payload.available() == 0 && !session.permitSent) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(buffer);
                        out.writeUTF(session.peerSessionId);
                        out.writeUTF(this.permitChecker.keyId);
                        writeChunk(out, this.ownPublicCard);
                        session.permitSent = sendEnvelope(route, 7, buffer.toByteArray());
                        return;
                    }
                } else {
                    // On kind 7, a card of up to 22000 bytes completes the exchange unless the
                    // session is already established.
                    byte[] card = readChunk(payload, 22000);
                    if (payload.available() == 0 && !session.established) {
                        // If the peer is already mapped to another route, a mesh route is refused
                        // by dropping its invite, while a direct route replaces the old one.
                        String previousRoute = (String) this.routes.get(senderId);
                        if (previousRoute != null && !previousRoute.equals(route)) {
                            if (mesh) {
                                MeshRouter meshRouter = this.circuitManager;
                                ExpiringToken invite = (ExpiringToken) meshRouter.invites.get(route.substring(6));
                                if (invite != null) {
                                    meshRouter.removeInvite(invite, true);
                                    return;
                                }
                                return;
                            }
                            disconnect(previousRoute);
                        }
                        // From here the session counts as established, and its validity is capped
                        // at the earlier of the two permits.
                        session.established = true;
                        session.validUntil = Math.min(this.permitExpiry, permitUntil);
                        this.routes.put(senderId, route);
                        this.cards.put(senderId, Base64.getEncoder().encodeToString(card));
                        // Direct routes are registered with the mesh router under a new SyncState
                        // whose phase and times are -1.
                        if (!mesh) {
                            MeshRouter meshRouter = this.circuitManager;
                            SyncState peerState = new SyncState();
                            peerState.phase = -1;
                            peerState.label = "";
                            peerState.startedAt = -1L;
                            peerState.updatedAt = -1L;
                            meshRouter.peerStates.put(route, peerState);
                            meshRouter.registerPeer(route);
                        }
                        // The card is saved only for peers that already have a contact state.
                        if (!stateOf(senderId).isEmpty()) {
                            this.prefs.putPref("card." + senderId, (String) this.cards.get(senderId));
                        }
                        String state = stateOf(senderId);
                        String helloId = this.prefs.getPref("hello." + senderId);
                        // Resumes the contact flow. It re-sends our request if outgoing, re-sends
                        // our saved answer if it was decided for the current request, and on
                        // accepted sends the intro and queued messages.
                        if (state.equals("outgoing")) {
                            sendSigned(senderId, 3, packStrings(helloId));
                        }
                        if (state.equals("accepted") && this.prefs.getPref("decided." + senderId).equals(helloId)) {
                            sendSigned(senderId, 4, packStrings(helloId, "yes"));
                        }
                        if (state.equals("accepted")) {
                            sendIntro(senderId);
                            flushQueued(senderId);
                        }
                        if (state.equals("declined") && this.prefs.getPref("decided." + senderId).equals(helloId)) {
                            sendSigned(senderId, 4, packStrings(helloId, "no"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers a pending incoming request, returning false when our permit has expired or nothing
     * is pending.
     */
    public final boolean respond(String name, boolean accepted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (this.permitExpiry <= System.currentTimeMillis() || !stateOf(name).equals("incoming")) {
            return false;
        }
        String helloId = this.prefs.getPref("hello." + name);
        Map<String, String> map = new LinkedHashMap<>();
        // decided.<name> records which request id was answered, so a later kind 7 reconnect can
        // resend the same answer.
        map.put("decided." + name, helloId);
        map.put("state." + name, accepted ? "accepted" : "declined");
        this.prefs.putPrefs(map);
        // The answer goes out only if the peer is active now; otherwise the re-send after kind 7
        // delivers it.
        sendSigned(name, 4, packStrings(helloId, accepted ? "yes" : "no"));
        if (accepted) {
            sendIntro(name);
            flushQueued(name);
            return true;
        }
        return true;
    }

    /**
     * Sends our profile and a per-peer 16-byte key as kind 8. The key is created once under
     * "own.<peer>" and reused, and it is stored even when no send happens.
     */
    public final void sendIntro(String peer) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] ownKey = this.store.getKey("own." + peer);
        if (ownKey == null) {
            ownKey = new byte[16];
            MessageCrypto.random.nextBytes(ownKey);
            this.store.storeOwnKey("own." + peer, ownKey);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(UUID.randomUUID().toString());
        writeChunk(out, this.ownProfile);
        writeChunk(out, ownKey);
        byte[] payload = buffer.toByteArray();
        if (isPeerActive(peer, System.currentTimeMillis()) && this.routes.containsKey(peer)) {
            sendEnvelope((String) this.routes.get(peer), 8, payload);
        }
    }

    /**
     * Writes the card, request id and state through one prefs.putPrefs call.
     */
    public final void saveHello(String peerId, String requestId, String state) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("card." + peerId, (String) this.cards.get(peerId));
        map.put("hello." + peerId, requestId);
        map.put("state." + peerId, state);
        this.prefs.putPrefs(map);
    }

    /**
     * Sends a ticket at most once per route, wrapped in a kind 10 frame. A failed send removes the
     * route from the set, so a later pass retries.
     */
    public final void deliverTicket(String peerId, CacheEntry entry) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Set set = (Set) this.sentTo.computeIfAbsent(entry.key(), new CollectionFactory(2));
        if (set.add(peerId)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(UUID.randomUUID().toString());
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(82);
            // entry.hops holds the hop budget and becomes byte 1; issueTicket sets it to 4, and a
            // forwarded frame gets one less than it arrived with.
            frame.write(entry.hops);
            // Writes the expiry as 8 bytes, most significant first, to match the receiver's shift
            // loop.
            for (int i = 7; i >= 0; i--) {
                frame.write((int) (entry.expiresAt >>> (i * 8)));
            }
            frame.write(entry.id, 0, entry.id.length);
            frame.write(entry.tag, 0, entry.tag.length);
            frame.write(entry.nonce, 0, entry.nonce.length);
            frame.write(entry.sealed, 0, entry.sealed.length);
            writeChunk(out, frame.toByteArray());
            if (!sendEnvelope(peerId, 10, buffer.toByteArray())) {
                set.remove(peerId);
            }
        }
    }

    /**
     * Swaps the tracker's session. Its entries, names, history and cache are cleared only when the
     * object actually changes, so passing the current session keeps them.
     */
    public final void setIdentity(RelayProbeSession probe) {
        SignatureCache signatureCache = this.circuitManager.tracker;
        if (signatureCache.session != probe) {
            signatureCache.session = probe;
            signatureCache.entries.clear();
            signatureCache.names.clear();
            signatureCache.history.clear();
            signatureCache.cache.keys.clear();
        }
    }

    /**
     * Values compared here are "incoming", "outgoing", "accepted", "declined" and "blocked".
     */
    public final String stateOf(String name) {
        return this.prefs.getPref("state." + name);
    }

    /**
     * For a message that could not go out now: the running MeetService refreshes again in five
     * seconds, which sends relay tickets for queued messages. Without the service nothing is
     * scheduled, and the kind 7 reconnect flushes the queue.
     */
    public final void scheduleRetry() {
        ServiceTask retry = this.prefs.service;
        if (retry != null) {
            retry.run();
        }
    }
}
