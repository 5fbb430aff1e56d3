/*
 * Tracks one outgoing emergency session at a time, plus bounded maps of recently seen sessions and
 * peers. startSession creates a PacketDraft and, unless an existing key is reused, a fresh EC key
 * packet in tracker. prune must be called with the current time so the session expires after two
 * minutes and stale entries are dropped. closeSession yields the 18-byte close header, and
 * remember, canAccept and canQueue keep the caps of 32 sessions, 128 ids or peers, and 4 queued
 * times per peer.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class SessionManager {
    public boolean active;
    public boolean connected;
    public long startTime;
    public PacketDraft current;
    public final NearbyTracker tracker = new NearbyTracker(this);
    /**
     * Session drafts by UUID in insertion order; canAccept refuses new ones once 32 are held.
     */
    public final LinkedHashMap sessions = new LinkedHashMap();
    public final HashMap seenIds = new HashMap();
    public final HashMap acked = new HashMap();
    public final HashMap seenTimes = new HashMap();
    /**
     * Per-peer lists of queued times; canQueue allows at most 4 per peer and 128 peers.
     */
    public final HashMap pendingByPeer = new HashMap();
    /**
     * Maps a session UUID to createdAt plus 120000 ms, so a draft created at 1000 expires at
     * 121000.
     */
    public final HashMap expiry = new HashMap();

    public SessionManager(long startTime) {
        this.startTime = startTime;
    }

    // 18-byte header (version 1, kind, 16-byte UUID) followed by room for the payload
    public static ByteBuffer buildHeader(int kind, UUID id, int payloadLength) {
        // The buffer's position is left at 18, so callers put the payload next; array() returns
        // the whole backing array, including any payload room not yet written.
        return ByteBuffer.allocate(payloadLength + 18).put((byte) 1).put((byte) kind).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
    }

    public final void remember(PacketDraft draft, long time, boolean queued) {
        UUID id = draft.id;
        String peer = draft.peer;
        if (queued) {
            // CollectionFactory builds the list only for a peer seen for the first time, so later
            // queued calls append to that same list.
            List list = (List) this.pendingByPeer.computeIfAbsent(peer, new CollectionFactory(5));
            list.add(Long.valueOf(time));
        } else {
            this.seenTimes.put(peer, Long.valueOf(time));
        }
        Long expiresAt = draft.createdAt + 120000;
        this.expiry.put(id, expiresAt);
        this.sessions.put(id, draft);
    }

    public final boolean hasSession() {
        // connected is set from reuseKey in startSession, so a session started with a reused key
        // does not count here.
        return (this.current != null) && !connected;
    }

    public final boolean canAccept(UUID id) {
        // Duplicates, the current session's own id, and any id arriving once either cap is reached
        // are all refused.
        if (this.expiry.containsKey(id) || this.sessions.size() >= 32 || this.expiry.size() >= 128 || (this.current != null && id.equals(this.current.id))) {
            return false;
        }
        return true;
    }

    public final byte[] closeSession() {
        PacketDraft current = this.current;
        if (current == null) {
            return null;
        }
        // A kind-5 header with no payload, 18 bytes long, built from the current id before that id
        // is cleared.
        byte[] header = buildHeader(5, current.id, 0).array();
        this.current = null;
        this.tracker.current = null;
        this.acked.clear();
        this.seenIds.clear();
        return header;
    }

    public final PacketDraft startSession(EmergencyType kind, CoarseLocation location, long time, boolean reuseKey) {
        prune(time);
        if (time > 0 && kind != null) {
            // A startTime of 0 or less always passes; otherwise, with startTime 10000, a call at
            // 150000 returns null and one at 190000 proceeds.
            // a new session may start at most once every three minutes
            if (this.startTime <= 0 || (time - this.startTime) >= 180000) {
                PacketDraft draft = new PacketDraft(UUID.randomUUID(), kind, location, time, null);
                if (!reuseKey) {
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                        generator.initialize(new ECGenParameterSpec("secp256r1"));
                        KeyPair pair = generator.generateKeyPair();
                        this.tracker.current = new PeerSession(RelayCrypto.buildPacket(draft, pair), pair, null);
                    } catch (GeneralSecurityException | RuntimeException ignored) {
                        this.tracker.current = null;
                        return null;
                    }
                }
                // startTime moves only on success, so a failed attempt does not start the
                // three-minute wait.
                this.connected = reuseKey;
                this.startTime = time;
                this.current = draft;
                this.seenIds.clear();
                this.acked.clear();
                return this.current;
            }
        }
        return null;
    }

    public final void prune(long time) {
        PacketDraft current = this.current;
        // The session also closes when the clock reads more than 5 s before its creation, so a
        // backward clock jump cannot keep it alive.
        if (current != null && (time < (current.createdAt - 5000) || (time - current.createdAt) >= 120000)) {
            closeSession();
        }
        this.sessions.values().removeIf(new StaleFilter(time, 2));
        this.expiry.values().removeIf(new StaleFilter(time, 3));
        this.seenTimes.values().removeIf(new StaleFilter(time, 4));
        this.pendingByPeer.values().forEach(new ExpiryPruner(time));
        this.pendingByPeer.values().removeIf(new EmptyCheckPredicate(1));
        NearbyTracker tracker = this.tracker;
        tracker.byKey.values().removeIf(new ItemPredicate(tracker, 1));
        if (tracker.host.current == null) {
            tracker.current = null;
        }
    }

    public final boolean canQueue(String peer, boolean queued) {
        if (!queued) {
            if (this.seenTimes.containsKey(peer) || this.seenTimes.size() >= 128) {
                return false;
            }
        } else {
            List list = (List) this.pendingByPeer.get(peer);
            // A peer with no list yet is refused only when 128 peers already have lists.
            if (list == null ? this.pendingByPeer.size() >= 128 : list.size() >= 4) {
                return false;
            }
        }
        return true;
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (!active) {
            this.sessions.clear();
            NearbyTracker tracker = this.tracker;
            tracker.setEnabled(false);
            tracker.byKey.clear();
            LinkedHashMap tracked = tracker.tracked;
            // Without a current packet in the tracker, the tracked peers are dropped entirely.
            if (tracker.current == null) {
                tracked.clear();
                return;
            }
            // keep the tracked peers but mark them as not yet sent
            Iterator iterator = tracked.values().iterator();
            while (iterator.hasNext()) {
                ((TrackedPeer) iterator.next()).timestamp = -1L;
            }
        }
    }

    public final boolean hasUnconfirmedKey() {
        if (hasSession()) {
            return true;
        }
        NearbyTracker tracker = this.tracker;
        // Both the tracker and this manager must be active before any peer key counts.
        if (!tracker.active || !tracker.host.active) {
            return false;
        }
        Iterator iterator = tracker.byKey.values().iterator();
        do {
            if (!iterator.hasNext()) {
                return false;
            }
        } while (((PeerSession) iterator.next()).header == null);
        return true;
    }
}
