/*
 * One mesh pairing task that PeerSync proposes: the direct peer on sourcePeer (id sourceId) is to
 * be joined through the direct peer on targetPeer (id targetId) with the id tag, which targetPeer
 * offered in its candidate list. id names the task and, once built, its circuit. confirmed is set
 * when targetPeer accepts, which gives the task 240 s instead of 18 s.
 */
package unnamed;

public final class ProofConfig {
    public final String id, sourcePeer, sourceId, targetPeer, targetId, tag, pairKey;
    public final long createdAt;
    public boolean confirmed;

    public ProofConfig(String id, String sourcePeer, String sourceId, String targetPeer, String targetId, String tag, long createdAt) {
        this.id = id;
        this.sourcePeer = sourcePeer;
        this.sourceId = sourceId;
        this.targetPeer = targetPeer;
        this.targetId = targetId;
        this.tag = tag;
        this.createdAt = createdAt;
        // canPair looks for a pending task under the same order-free key of the two ids.
        this.pairKey = PeerSync.pairKey(sourceId, tag);
    }
}
