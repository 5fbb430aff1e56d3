/*
 * Runs the mesh on top of DirectMeshSession's direct sessions: flag announcements, circuits and the
 * diagnostics bus, all sent with DirectMeshSession.sendMessage as kinds 11 to 15 between direct peers.
 * Kind 11 announces our flag bits (1 extended discovery, 2 discovery relay) and the digest of our
 * diagnostic status. Kind 12 is a circuit frame: a command byte, the circuit UUID as two longs, a
 * UTF string and data. Command 1 opens a circuit end (the string is the far end's id), 2 carries an
 * envelope, 3 answers an open and 4 closes. Kinds 13 and 14 are SignatureCache's status and
 * snapshot, and kind 15 carries PeerSync's frames. A circuit joins two extended peers through two
 * brokers. The broker that proposed it links its own peer with the target broker, and the target
 * broker links that with its own peer. Each end keeps an invite and runs a DirectMeshSession session on the
 * mesh route PREFIX + circuit id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class MeshRouter {
    /**
     * Mesh routes are these six characters followed by the circuit id.
     */
    public static final String PREFIX = "mesh:/";
    /**
     * The largest envelope one circuit frame carries: DirectMeshSession's 26000-byte body chunk less the
     * 16-byte GCM tag, the 38-byte message id and 8-byte sequence of sendMessage, and the 19-byte
     * frame header with an empty string.
     */
    public static final int MAX_ENVELOPE = 26000 - 16 - 38 - 8 - 19;

    public final DirectMeshSession transport;
    /**
     * Monotonic milliseconds for every expiry kept here and in PeerSync and SignatureCache.
     */
    public final LongSupplier clock;
    /**
     * Set from the extendedDiscovery and discoveryRelay flags. Circuit ends need extended, and
     * passing a circuit on for a peer that asked needs relay.
     */
    public boolean extended, relay;
    /**
     * Circuits that end here, by circuit id. An invite's deviceId is the far end's id, its name
     * is the neighbour route the circuit runs over and its token is the circuit id.
     */
    public final LinkedHashMap<String, ExpiringToken> invites = new LinkedHashMap<>();
    /**
     * Circuits that pass through here, by circuit id.
     */
    public final LinkedHashMap<String, PeerLink> links = new LinkedHashMap<>();
    /**
     * Links a target broker has opened toward its own peer that the peer has not answered yet.
     */
    public final LinkedHashMap<String, PeerLink> pending = new LinkedHashMap<>();
    /**
     * One SyncState per established direct route. flags holds the bits the peer announced; phase
     * and label hold the flags and digest last announced to it, -1 and "" before the first.
     */
    public final HashMap<String, SyncState> peerStates = new HashMap<>();
    public final SignatureCache tracker;
    public final PeerSync peerSync;
    /**
     * Snapshots relayed lately, "node:hop:route" to the clock time after which the same one is
     * sent again.
     */
    public final HashMap<String, Long> relayQueue = new HashMap<>();
    /**
     * Emptied with the rest of the router state by MeetSession.reset.
     */
    public final HashSet<String> seen = new HashSet<>();
    public final RouteTable table = new RouteTable();

    public MeshRouter(DirectMeshSession transport, LongSupplier clock) {
        this.transport = transport;
        this.clock = clock;
        this.tracker = new SignatureCache(this, transport);
        this.peerSync = new PeerSync(this);
    }

    /**
     * Null, as MeetSession.getRssi may pass, is no mesh name.
     */
    public static boolean isMeshName(String route) {
        return route != null && route.startsWith(PREFIX);
    }

    public static boolean isSendable(byte[] envelope) {
        return envelope.length <= MAX_ENVELOPE;
    }

    /**
     * True while the circuit ends here, has not expired, and the session runs in extended mode.
     */
    public final boolean canUseInvite(String id) {
        ExpiringToken invite = invites.get(id);
        return invite != null && extended && transport.running && clock.getAsLong() < invite.expiresAt;
    }

    /**
     * True when the id already names a circuit through here or one ending here.
     */
    public final boolean hasLink(String id) {
        return links.containsKey(id) || invites.values().stream().anyMatch(new ItemPredicate(id, 0));
    }

    public final boolean hasFlag(String route, int bit) {
        SyncState state = peerStates.get(route);
        return state != null && (state.flags & bit) != 0;
    }

    /**
     * A direct peer with an established session that announced at least one flag.
     */
    public final boolean isMeshPeer(String route) {
        SyncState state = peerStates.get(route);
        return state != null && state.flags != 0 && !transport.peerIdFor(route).isEmpty();
    }

    public final int flags() {
        return (extended ? 1 : 0) | (relay ? 2 : 0);
    }

    /**
     * Sends one kind 12 circuit frame to a direct route. A null data sends the header alone; a
     * malformed id or a refused send gives false.
     */
    public final boolean sendOnCircuit(String route, int cmd, String id, String extra, byte[] data) {
        try {
            UUID uuid = UUID.fromString(id);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(cmd);
            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());
            out.writeUTF(extra);
            if (data != null) out.write(data);
            return transport.sendMessage(route, 12, buffer.toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Ends a circuit here: the invite goes, and with it the mesh session and pinned key. notify
     * also tells the neighbour to close.
     */
    public final void removeInvite(ExpiringToken invite, boolean notify) {
        invites.remove(invite.token);
        if (notify) sendOnCircuit(invite.name, 4, invite.token, "", null);
        transport.forget(PREFIX + invite.token);
        transport.pinnedKeys.remove(PREFIX + invite.token);
    }

    /**
     * notify tells both neighbours of the link to close; sends to a route that is gone just fail.
     */
    public final void closeCircuit(PeerLink link, boolean notify) {
        links.remove(link.token);
        pending.remove(link.token);
        if (notify) {
            sendOnCircuit(link.endpointA, 4, link.token, "", null);
            sendOnCircuit(link.endpointB, 4, link.token, "", null);
        }
    }

    /**
     * Called once a direct route finished its kind 7 exchange.
     */
    public final void registerPeer(String route) {
        announce(route);
    }

    /**
     * Called after our flags changed. Without extended our circuit ends close, and without relay
     * so do the links we hold for other brokers' tasks; then every peer hears the new flags.
     */
    public final void tick() {
        if (!extended) {
            for (ExpiringToken invite : new ArrayList<>(invites.values())) removeInvite(invite, true);
        }
        if (!relay) {
            ArrayList<PeerLink> held = new ArrayList<>(links.values());
            held.addAll(pending.values());
            for (PeerLink link : held) {
                if (!((Map) peerSync.pendingTasks).containsKey(link.token)) closeCircuit(link, true);
            }
        }
        for (String route : new ArrayList<>(peerStates.keySet())) announce(route);
    }

    /**
     * Kind 11: our flag byte and the digest of our diagnostic status, "" while no test runs. The
     * peer's state records what was sent only when the send succeeded.
     */
    public final void announce(String route) {
        SyncState state = peerStates.get(route);
        DiagnosticMatch local = tracker.readLocalStatus();
        String digest = local == null ? "" : local.digestHex;
        int flags = flags();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(flags);
            out.writeUTF(digest);
            if (state != null && transport.sendMessage(route, 11, buffer.toByteArray())) {
                state.phase = flags;
                state.label = digest;
                state.updatedAt = clock.getAsLong();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Periodic work: expired circuit ends and links close, PeerSync runs, hellos go out again on
     * mesh routes whose session is not yet established, peers hear changed flags or digests, and
     * the diagnostics bus sends our status and, as a relay, our peers' statuses to each other.
     */
    public final void refresh() {
        long now = clock.getAsLong();
        for (ExpiringToken invite : new ArrayList<>(invites.values())) {
            if (now >= invite.expiresAt) removeInvite(invite, true);
        }
        ArrayList<PeerLink> held = new ArrayList<>(links.values());
        held.addAll(pending.values());
        for (PeerLink link : held) {
            if (now >= link.expiresAt) closeCircuit(link, true);
        }
        relayQueue.values().removeIf(new StaleFilter(now, 0));
        peerSync.refresh();
        for (String id : new ArrayList<>(invites.keySet())) {
            Object keys = transport.peers.get(PREFIX + id);
            if (!(keys instanceof SessionKeys) || !((SessionKeys) keys).established) {
                try {
                    transport.sendHello(PREFIX + id);
                } catch (Exception ignored) {
                }
            }
        }
        DiagnosticMatch local = tracker.readLocalStatus();
        String digest = local == null ? "" : local.digestHex;
        for (String route : new ArrayList<>(peerStates.keySet())) {
            SyncState state = peerStates.get(route);
            if (state.phase != flags() || !digest.equals(state.label)) announce(route);
            tracker.sendIfDue(route);
        }
        if (relay && local != null) {
            for (Object item : new ArrayList<>(tracker.entries.entrySet())) {
                Map.Entry entry = (Map.Entry) item;
                SessionRecord record = (SessionRecord) entry.getValue();
                if (record.match != null && digest.equals(record.name) && digest.equals(record.match.digestHex)) {
                    relayStatus((String) entry.getKey(), 1, record.match);
                }
            }
        }
    }

    /**
     * Handles kinds 11 to 15 from an established direct route. A malformed frame is dropped.
     */
    public final void onCircuitPacket(String route, int kind, byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            switch (kind) {
                case 11: {
                    int flags = in.readUnsignedByte();
                    String digest = in.readUTF();
                    SyncState state = peerStates.get(route);
                    if (state != null && in.available() == 0) {
                        state.flags = flags;
                        ((SessionRecord) tracker.entries.computeIfAbsent(route, new CollectionFactory(4))).name = digest;
                    }
                    return;
                }
                case 12:
                    onCircuitFrame(route, in);
                    return;
                case 13:
                    onStatus(route, new String(data, StandardCharsets.UTF_8));
                    return;
                case 14:
                    onSnapshot(route, in);
                    return;
                default:
                    onSyncFrame(route, in);
            }
        } catch (Exception ignored) {
        }
    }

    public final void onCircuitFrame(String route, DataInputStream in) throws Exception {
        int cmd = in.readUnsignedByte();
        String id = new UUID(in.readLong(), in.readLong()).toString();
        String extra = in.readUTF();
        byte[] data = new byte[in.available()];
        in.readFully(data);
        String meshRoute = PREFIX + id;
        PeerLink link = links.get(id);
        ExpiringToken invite = invites.get(id);
        switch (cmd) {
            case 1:
                // An open makes this device an end, pinned to the far end's id, when it runs in
                // extended mode and would accept that id on this mesh route.
                if (invite != null) return;
                if (extended && link == null && !pending.containsKey(id) && transport.canAccept(extra, meshRoute)) {
                    invites.put(id, new ExpiringToken(extra, route, id, clock.getAsLong()));
                    transport.pinnedKeys.put(meshRoute, extra);
                    sendOnCircuit(route, 3, id, "", null);
                    transport.sendHello(meshRoute);
                } else {
                    sendOnCircuit(route, 4, id, "", null);
                }
                return;
            case 2:
                if (link != null && link.peerOf(route) != null) {
                    sendOnCircuit(link.peerOf(route), 2, id, "", data);
                } else if (invite != null && invite.name.equals(route) && canUseInvite(id)) {
                    transport.onPacket(meshRoute, data);
                }
                return;
            case 3: {
                // The target broker's peer took the circuit, so the link goes live and the
                // proposing broker hears the acceptance.
                PeerLink opened = pending.get(id);
                if (opened != null && opened.endpointB.equals(route)) {
                    pending.remove(id);
                    links.put(id, opened);
                    if (!peerSync.sendMessage(opened.endpointA, 4, id, "", "", null)) closeCircuit(opened, true);
                }
                return;
            }
            case 4: {
                PeerLink closing = link != null ? link : pending.get(id);
                if (closing != null && closing.peerOf(route) != null) {
                    closeCircuit(closing, false);
                    sendOnCircuit(closing.peerOf(route), 4, id, "", null);
                }
                ProofConfig task = (ProofConfig) ((Map) peerSync.pendingTasks).get(id);
                if (task != null && (task.sourcePeer.equals(route) || task.targetPeer.equals(route))) peerSync.dropEntry(task, false);
                if (invite != null && invite.name.equals(route)) removeInvite(invite, false);
                return;
            }
            default:
        }
    }

    /**
     * PeerSync's kind 15 frames: keepalive {1} and candidate list {2, n, ids} from a flag-2 peer,
     * then, each with a task id, 3 proposes a circuit to the target broker, 4 is its acceptance and
     * 6 withdraws a task or refuses it.
     */
    public final void onSyncFrame(String route, DataInputStream in) throws IOException {
        long now = clock.getAsLong();
        int cmd = in.readUnsignedByte();
        if (cmd == 1 || cmd == 2) {
            if (!extended || !hasFlag(route, 2)) return;
            AccountRecord record = (AccountRecord) ((HashMap) peerSync.peerRecords).computeIfAbsent(route, new RecordMapper(peerSync, route));
            if (cmd == 1) {
                record.lastSync = now;
                return;
            }
            int count = in.readUnsignedByte();
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < count && count <= 7; i++) ids.add(in.readUTF());
            if (count <= 7 && in.available() == 0) {
                record.tags = ids;
                record.lastAttempt = now;
            }
            return;
        }
        String id = new UUID(in.readLong(), in.readLong()).toString();
        ProofConfig task = (ProofConfig) ((Map) peerSync.pendingTasks).get(id);
        if (cmd == 3) {
            // As target broker: the proposed id must be one of our own flag-1 peers, which gets
            // the open with the source's id.
            String sourceId = in.readUTF();
            String next = peerSync.collectCandidates(route).get(in.readUTF());
            if (relay && next != null && links.size() + pending.size() < 8 && !hasLink(id) && !pending.containsKey(id)) {
                pending.put(id, new PeerLink(id, route, next, now));
                if (sendOnCircuit(next, 1, id, sourceId, null)) return;
                pending.remove(id);
            }
            peerSync.sendMessage(route, 6, id, "", "", null);
        } else if (cmd == 4) {
            // As proposing broker: the link goes live and our own peer gets the open with the
            // far end's id.
            if (task != null && task.targetPeer.equals(route) && !task.confirmed) {
                task.confirmed = true;
                links.put(id, new PeerLink(id, task.sourcePeer, route, now));
                if (!sendOnCircuit(task.sourcePeer, 1, id, task.tag, null)) peerSync.dropEntry(task, true);
            }
        } else if (cmd == 6) {
            if (task != null && task.targetPeer.equals(route)) peerSync.dropEntry(task, false);
            PeerLink link = links.containsKey(id) ? links.get(id) : pending.get(id);
            if (link != null && link.endpointA.equals(route)) closeCircuit(link, true);
        }
    }

    /**
     * Kind 13: a peer's status. The peer's record keeps it when it belongs to our own test, the
     * test hears the sighting at hop 0, and a relay passes it on at hop 1.
     */
    public final void onStatus(String route, String text) throws Exception {
        DiagnosticMatch match = new DiagnosticMatch(text);
        DiagnosticMatch local = tracker.readLocalStatus();
        if (local == null || !local.digestHex.equals(match.digestHex) || !local.matches(match) || !tracker.putIfChanged(match.nodeId, text)) return;
        SessionRecord record = (SessionRecord) tracker.entries.computeIfAbsent(route, new CollectionFactory(4));
        record.name = match.digestHex;
        record.match = match;
        tracker.session.onPeerMessage(0, text, "direct");
        if (relay) relayStatus(route, 1, match);
    }

    /**
     * Kind 14: a status relayed to us, written by SignatureCache.sendSnapshot. It must name our
     * nonce as the target and match the carried status; a relay passes it on while hops remain.
     */
    public final void onSnapshot(String route, DataInputStream in) throws Exception {
        int hop = in.readUnsignedByte();
        String text = in.readUTF();
        int type = in.readUnsignedByte();
        String probe = in.readUTF(), sourceNonce = in.readUTF(), targetNonce = in.readUTF();
        DiagnosticMatch source = new DiagnosticMatch(text);
        if (source.hops == 3 && (!source.eventId.equals(in.readUTF()) || in.readUnsignedByte() != 3)) return;
        DiagnosticMatch local = tracker.readLocalStatus();
        if (local == null || type != 1 || hop < 1 || in.available() != 0 || !source.probe.equals(probe) || !source.nonce.equals(sourceNonce)
                || !local.nonce.equals(targetNonce) || !local.digestHex.equals(source.digestHex) || !local.matches(source)
                || !tracker.putIfChanged(source.nodeId, text)) return;
        tracker.session.onPeerMessage(hop, text, "relay");
        if (relay && hop + 1 < local.hops) relayStatus(route, hop + 1, source);
    }

    /**
     * Sends a status as a type 1 snapshot to every other mesh peer in the same test, at most once
     * per 12 s for each node, hop and peer.
     */
    public final void relayStatus(String from, int hop, DiagnosticMatch source) {
        long now = clock.getAsLong();
        for (String route : new ArrayList<>(peerStates.keySet())) {
            String key = source.nodeId + ":" + hop + ":" + route;
            DiagnosticMatch target = tracker.findCached(route, source);
            if (route.equals(from) || target == null || relayQueue.containsKey(key)) continue;
            if (tracker.sendSnapshot(route, hop, source.raw, 1, source, target)) relayQueue.put(key, now + 12_000L);
        }
    }
}
