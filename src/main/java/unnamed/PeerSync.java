/*
 * Coordinates mesh pairing proposals or checks a stored account session, depending on which
 * constructor built the object; the same four fields hold different types in each mode, and each
 * method casts them for its own mode. In mesh mode, refresh prunes stale tasks and peer records,
 * sends keepalives and candidate lists, and creates pairing tasks. dropEntry and removeFor undo
 * tasks and set pair cooldowns. In session mode, verifySession checks the snapshot against current
 * preferences, and fetchControl checks the server key and then refreshes the session or falls back
 * to a subscription lookup.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeerSync {
    // Depending on the constructor these hold either the stored account session (sub, bearer, key, server)
    // or the mesh pairing state (router, records per peer, pending tasks, pair cooldowns).
    public final Object owner; public Serializable peerRecords; public Object pendingTasks; public Serializable pairCooldowns;
    /**
     * Mesh mode uses insertion-ordered maps, so dropEntry can evict the oldest cooldown by taking
     * the first key.
     */
    public PeerSync(MeshRouter router) { owner=router; peerRecords=new HashMap<String,AccountRecord>(); pendingTasks=new LinkedHashMap<String,ProofConfig>(); pairCooldowns=new LinkedHashMap<String,Long>(); }
    /**
     * Snapshots sub, bearer, key and the server URL derived from the bearer, so that verifySession
     * can later detect whether any of them changed.
     */
    public PeerSync(Context context) { SharedPreferences p=ApiClient.getPrefs(context,"android_meet"); owner=p.getString("sub",""); String bearer=AuthUtil.loadBearer(p); peerRecords=bearer; pendingTasks=p.getString("key",""); pairCooldowns=ApiClient.verifyServerSession(context,bearer); }
    public PeerSync() { owner=new ArrayList<>(); }
    public void refresh() {
        MeshRouter router=(MeshRouter)owner; DirectMeshSession session=router.transport;
        @SuppressWarnings("unchecked") LinkedHashMap<String,ProofConfig> pending=(LinkedHashMap<String,ProofConfig>)pendingTasks;
        @SuppressWarnings("unchecked") LinkedHashMap<String,Long> cooldowns=(LinkedHashMap<String,Long>)pairCooldowns;
        @SuppressWarnings("unchecked") HashMap<String,AccountRecord> records=(HashMap<String,AccountRecord>)peerRecords;
        // Iterates over copies because dropEntry and removeFor remove from these maps while the
        // loop runs.
        for (ProofConfig task:new ArrayList<>(pending.values())) if (!isActive(task)) dropEntry(task,true);
        // A record is discarded when extended mode is off, the peer lost flag 2, or the peer's
        // current id no longer matches the id stored in body.
        for (String peer:new ArrayList<>(records.keySet())) if (!router.extended || !router.hasFlag(peer,2) || !records.get(peer).body.equals(session.peerIdFor(peer))) removeFor(peer);
        // With extended mode off, cooldowns are cleared and nothing further is sent.
        if (!router.extended) { cooldowns.clear(); return; } long now=router.clock.getAsLong();
        cooldowns.values().removeIf(until->until<=now);
        for (String peer:new ArrayList<>(router.peerStates.keySet())) {
            if (!router.hasFlag(peer,2)) continue;
            // Every flag-2 peer gets a record on first sight.
            AccountRecord state=records.computeIfAbsent(peer,new RecordMapper(this,peer));
            // Keepalive payload {1} on channel 15, at most once per 12 s; the timestamp moves only
            // on a successful send, so a failed send retries on the next refresh.
            if (!isWithin(state.lastUpdated,now,12_000L) && session.sendMessage(peer,15,new byte[]{1})) state.lastUpdated=now;
            if (!isWithin(state.lastSync,router.clock.getAsLong(),36_000L)) continue;
            TreeMap<String,String> discovered=collectCandidates(peer);
            // The candidate list is resent when it is 12 s old or when the set of ids differs from
            // what was last sent.
            if (!isWithin(state.lastSeen,now,12_000L) || !discovered.keySet().equals(state.ids)) {
                boolean sent=false;
                // Lists longer than 7 are never sent. The frame is byte 2, a count byte, then the
                // ids as UTF strings in TreeMap order.
                if (discovered.size()<=7) {
                    try {
                        ByteArrayOutputStream output=new ByteArrayOutputStream(); DataOutputStream data=new DataOutputStream(output); data.writeByte(2); data.writeByte(discovered.size());
                        for (String discoveredId:discovered.keySet()) data.writeUTF(discoveredId); sent=session.sendMessage(peer,15,output.toByteArray());
                    } catch (IOException ignored) {}
                }
                if (sent) { state.ids=new HashSet<>(discovered.keySet()); state.lastSeen=now; }
            }
            // Proposals come only from the side whose localId sorts below the peer's id, so two
            // peers never propose the same pair to each other.
            if (!isWithin(state.lastAttempt,now,36_000L) || session.localId.compareTo(state.body)>=0) continue;
            for (Map.Entry<String,String> candidate:discovered.entrySet()) for (String profile:state.tags) {
                if (!canPair(candidate.getKey(),profile)) continue;
                // Uses a fresh random id and skips the combination if the id already names a link
                // or a pending task.
                String id=UUID.randomUUID().toString(); if (router.hasLink(id) || pending.containsKey(id)) continue;
                ProofConfig task=new ProofConfig(id,candidate.getValue(),candidate.getKey(),peer,state.body,profile,now);
                // The task is stored before command 3 is sent so that dropEntry can find it. A
                // failed send drops it without notifying, which still starts the 10 s cooldown.
                pending.put(id,task); if (!sendMessage(peer,3,id,candidate.getKey(),profile,null)) dropEntry(task,false);
            }
        }
    }
    /**
     * A task stays active only while both peers keep their flags and ids, the target's record is
     * fresh and still offers the tag, and the task is younger than 240 s if confirmed or 18 s if
     * not. Example: an unconfirmed task created at 1000 is dropped at 19000.
     */
    public boolean isActive(ProofConfig task) { HashMap<String,AccountRecord> records=(HashMap<String,AccountRecord>)peerRecords; AccountRecord state=records.get(task.targetPeer); MeshRouter router=(MeshRouter)owner; DirectMeshSession session=router.transport; long now=router.clock.getAsLong(); return router.extended && router.hasFlag(task.sourcePeer,1) && router.hasFlag(task.targetPeer,2) && task.sourceId.equals(session.peerIdFor(task.sourcePeer)) && task.targetId.equals(session.peerIdFor(task.targetPeer)) && state!=null && isWithin(state.lastSync,router.clock.getAsLong(),36_000L) && isWithin(state.lastAttempt,now,36_000L) && state.tags.contains(task.tag) && isWithin(task.createdAt,now,task.confirmed?240_000L:18_000L); }
    /**
     * Refuses when links plus pending tasks reach 8, when both ids are equal, when right is the
     * local id or the id of a directly connected peer, when a cooldown for the pair has not
     * expired, or when the pair is already pending.
     */
    public boolean canPair(String left,String right) { @SuppressWarnings("unchecked") LinkedHashMap<String,ProofConfig> pending=(LinkedHashMap<String,ProofConfig>)pendingTasks; MeshRouter router=(MeshRouter)owner; DirectMeshSession session=router.transport; if (router.links.size()+pending.size()>=8 || left.equals(right) || session.localId.equals(right)) return false; for (String peer:new ArrayList<>(router.peerStates.keySet())) if (right.equals(session.peerIdFor(peer))) return false; @SuppressWarnings("unchecked") LinkedHashMap<String,Long> cooldowns=(LinkedHashMap<String,Long>)pairCooldowns; String key=pairKey(left,right); Long until=cooldowns.get(key); if (until!=null && until>router.clock.getAsLong()) return false; for (ProofConfig task:pending.values()) if (task.pairKey.equals(key)) return false; return true; }
    /**
     * A negative previous means never, and a clock that ran backwards counts as outside the
     * window. Example: previous 1000 with timeout 12000 is within at 12999 and outside at 13000.
     */
    public static boolean isWithin(long previous,long now,long timeout) { return previous>=0 && now>=previous && now-previous<timeout; }
    /**
     * Maps each valid id of a flag-1 peer to its peer key, leaving out the excluded peer, its id
     * and the local id; the result is sorted by id.
     */
    public TreeMap<String,String> collectCandidates(String excluded) { TreeMap<String,String> visible=new TreeMap<>(); MeshRouter router=(MeshRouter)owner; DirectMeshSession session=router.transport; for (String candidate:new ArrayList<>(router.peerStates.keySet())) if (!candidate.equals(excluded) && router.hasFlag(candidate,1)) { String id=session.peerIdFor(candidate); if (isValidToken(id) && !id.equals(session.localId) && !id.equals(session.peerIdFor(excluded))) visible.put(id,candidate); } return visible; }
    /**
     * Tasks in which the peer is either source or target are dropped with notification.
     */
    public void removeFor(String peer) { ((HashMap<String,AccountRecord>)peerRecords).remove(peer); for (ProofConfig task:new ArrayList<>(((LinkedHashMap<String,ProofConfig>)pendingTasks).values())) if (task.sourcePeer.equals(peer) || task.targetPeer.equals(peer)) dropEntry(task,true); }
    /**
     * Returns early if the task was already removed, so repeated calls neither cancel twice nor
     * resend. At 32 cooldowns the oldest is evicted before the new 10 s entry is added.
     */
    public void dropEntry(ProofConfig task,boolean notify) { MeshRouter router=(MeshRouter)owner; @SuppressWarnings("unchecked") LinkedHashMap<String,Long> cooldowns=(LinkedHashMap<String,Long>)pairCooldowns; @SuppressWarnings("unchecked") Map<String,ProofConfig> pending=(LinkedHashMap<String,ProofConfig>)pendingTasks; if (pending.remove(task.id)==null) return; router.links.remove(task.id); if (cooldowns.size()>=32) cooldowns.remove(cooldowns.keySet().iterator().next()); cooldowns.put(task.pairKey,router.clock.getAsLong()+10_000L); if (task.confirmed) router.sendOnCircuit(task.sourcePeer,4,task.id,"",null); if (notify) sendMessage(task.targetPeer,6,task.id,"","",null); }
    /**
     * Frame layout: command byte, then the UUID as two longs, then key and profile for command 3
     * or the raw value for command 5, all carried on channel 15. A malformed id makes fromString
     * throw, and the method returns false.
     */
    public boolean sendMessage(String peer,int cmd,String id,String key,String profile,byte[] value) { try { ByteArrayOutputStream output=new ByteArrayOutputStream(); DataOutputStream data=new DataOutputStream(output); UUID uuid=UUID.fromString(id); data.writeByte(cmd); data.writeLong(uuid.getMostSignificantBits()); data.writeLong(uuid.getLeastSignificantBits()); if (cmd==3) { data.writeUTF(key); data.writeUTF(profile); } if (cmd==5) data.write(value); return ((MeshRouter)owner).transport.sendMessage(peer,15,output.toByteArray()); } catch (IOException|IllegalArgumentException ignored) { return false; } }
    /**
     * The key does not depend on argument order: pairKey("b","a") and pairKey("a","b") both give
     * "ab".
     */
    public static String pairKey(String left,String right) { return left.compareTo(right)<0 ? new StringBuilder(left).append(right).toString() : new StringBuilder().append(right).append(left).toString(); }
    /**
     * Accepts exactly 43 characters from letters, digits, '_' and '-'; the length test runs before
     * the regex.
     */
    public static boolean isValidToken(String value) { return value.length()==43 && value.matches("[A-Za-z0-9_-]{43}"); }
    /**
     * Throws IllegalStateException with a localized message when any snapshot value is empty or
     * differs from what is stored now.
     */
    public void verifySession(Context context) {
        String profileId=(String)owner, accountKey=(String)pendingTasks;
        SharedPreferences p=ApiClient.getPrefs(context,"android_meet");
        String serverUrl=(String)pairCooldowns;
        String bearer=(String)peerRecords;
        // The server URL is recomputed from the snapshot bearer and must match the one captured at
        // construction.
        if (!serverUrl.equals(ApiClient.verifyServerSession(context,bearer))
                || accountKey.isEmpty() || profileId.isEmpty() || bearer.isEmpty()
                || !accountKey.equals(p.getString("key",""))
                || !profileId.equals(p.getString("sub",""))
                || !bearer.equals(AuthUtil.loadBearer(p)))
            throw new IllegalStateException(AuthUtil.localize("Oturum de\u011fi\u015fti. Hesap durumunu yeniden a\u00e7\u0131n.","Your session changed. Open your account status again."));
    }
    public JSONObject fetchControl(Context context)throws NoSuchAlgorithmException,JSONException,ApiException {
        verifySession(context);
        String serverUrl=(String)pairCooldowns,
               remoteKey=ApiClient.requestJson(serverUrl,"/v1/control/key",null,"").getString("key"),
               expected=(String)pendingTasks;
        // The server must return the stored key; their sha256Key results are compared with
        // MessageDigest.isEqual.
        if (!MessageDigest.isEqual(ApiClient.sha256Key(expected),ApiClient.sha256Key(remoteKey)))
            throw new IllegalStateException(AuthUtil.localize("Hesap sunucusu do\u011frulanamad\u0131.","Could not verify the account server."));
        try {
            // The session is checked again after the network round trip, because it may have
            // changed meanwhile; the refresh runs under the shared lock.
            verifySession(context);
            synchronized (ApiClient.lock) { ApiClient.refreshSession(context,serverUrl,(String)owner,(String)peerRecords); }
            return null;
        } catch (Exception thrown) {
            if (!(thrown instanceof ApiException e)) throw thrown;
            // Only 403 with subscription_required is handled here; every other failure propagates.
            if (e.code!=403 || !"subscription_required".equals(e.errorCode)) throw e;
            verifySession(context);
            JSONObject result=ApiClient.requestJson(serverUrl,"/v1/control/whop",null,"");
            JSONArray apps=result.getJSONArray("apps");
            // Returns the response only if its apps array lists android_meet. Null therefore means
            // either a successful refresh or an app that is not listed.
            for (int i=0;i<apps.length();i++) if ("android_meet".equals(apps.optString(i))) return result;
            return null;
        }
    }
}
