/*
 * Exchanges a local status with mesh peers. readLocalStatus parses the RelayProbeSession invite
 * JSON into a DiagnosticMatch, sendIfDue sends its raw text as bus message 13 to a peer whose
 * SessionRecord matches the digest, and sendSnapshot writes a binary frame as message 14. entries
 * holds one SessionRecord per peer, names holds one PeerState per peer, and history records texts
 * for up to 32 keys; while session is null, no local status exists.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class SignatureCache {
    public final ChatHistory cache;
    public final MeshRouter router;
    public final DirectMeshSession bus;
    public RelayProbeSession session;
    public final HashMap entries = new HashMap();
    public final HashMap names = new HashMap();
    public final LinkedHashMap history = new LinkedHashMap();

    public SignatureCache(MeshRouter router, DirectMeshSession bus) {
        this.router = router;
        this.bus = bus;
        this.cache = new ChatHistory();
    }

    public final boolean putIfChanged(String key, String messageText) {
        String stored = (String) history.get(key);
        if (stored != null) {
            // An existing key is never overwritten: with a→x stored, putIfChanged(a, y) returns
            // false and x remains.
            return stored.equals(messageText);
        }
        // evict the oldest entry once 32 are held
        if (history.size() >= 32) {
            Iterator<String> iterator = history.keySet().iterator();
            // The LinkedHashMap iterates in insertion order, so its first key is the oldest one
            // added.
            history.remove(iterator.next());
        }
        history.put(key, messageText);
        return true;
    }

    public final void forget(String peer) {
        this.names.remove(peer);
        this.cache.keys.remove(peer);
    }

    public final void sendIfDue(String peer) {
        SessionRecord record = (SessionRecord) this.entries.get(peer);
        DiagnosticMatch local = readLocalStatus();
        if (record != null && local != null) {
            String raw = local.raw;
            // Only a mesh peer whose record names the same digest as the local status is sent to.
            if (router.isMeshPeer(peer) && local.digestHex.equals(record.name)) {
                // The now >= timestamp test means a clock reading earlier than the last send
                // always resends; with timestamp 50000, an unchanged status is skipped at 58000
                // and resent at 62000.
                long now = router.clock.getAsLong();
                // the same status is not resent within 12 seconds
                if (record.value.equals(raw) && now >= record.timestamp && now - record.timestamp < 12000) {
                    return;
                }
                byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
                // The record is updated only when sendMessage reports success, so a failed send is
                // retried on the next call.
                if (this.bus.sendMessage(peer, 13, bytes)) {
                    record.value = raw;
                    record.timestamp = now;
                }
            }
        }
    }

    public final DiagnosticMatch readLocalStatus() {
        DiagnosticMatch match = null;
        String json = "";
        int length;
        try {
            RelayProbeSession session = this.session;
            if (session == null) {
                return null;
            }
            // inviteJson is read under the session's lock, and only while the session is active.
            synchronized (session) {
                if (session.isActive()) {
                    json = session.inviteJson;
                }
            }
            if (json == null || json.isEmpty()) {
                return match;
            }
            length = json.length();
        } catch (RuntimeException e) {
            return null;
        }
        // oversized or unparsable status text yields no match
        if (length <= 512) {
            try {
                match = new DiagnosticMatch(json);
            } catch (Exception ignored) {
            }
        }
        return match;
    }

    public final DiagnosticMatch findCached(String peer, DiagnosticMatch target) {
        SessionRecord record = (SessionRecord) this.entries.get(peer);
        if (record != null && target != null && this.router.isMeshPeer(peer) && target.matches(record.match) && target.digestHex.equals(record.name)) {
            return record.match;
        }
        return null;
    }

    public final boolean sendSnapshot(String peer, int hop, String text, int messageType, DiagnosticMatch source, DiagnosticMatch target) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(hop);
            // writeUTF throws UTFDataFormatException, an IOException, for text over 65535 encoded
            // bytes, so such input makes this return false; writeByte keeps only the low 8 bits of
            // its int.
            out.writeUTF(text);
            out.writeByte(messageType);
            out.writeUTF(source.probe);
            out.writeUTF(source.nonce);
            out.writeUTF(target.nonce);
            // Only a three-hop source adds its eventId and the hop count at the end of the frame.
            if (source.hops == 3) {
                out.writeUTF(source.eventId);
                out.writeByte(source.hops);
            }
            return this.bus.sendMessage(peer, 14, buffer.toByteArray());
        } catch (IOException ignored) {
            return false;
        }
    }

    public final PeerState getOrCreateState(String peer, DiagnosticMatch target) {
        String probe = target.probe;
        PeerState state = (PeerState) names.get(peer);
        // A changed probe id replaces the stored state, discarding its flags and times.
        if (state == null || !state.id.equals(probe)) {
            state = new PeerState(probe);
            names.put(peer, state);
        }
        return state;
    }
}
