/*
 * One relay ticket, either built by DirectMeshSession.issueTicket or queued from a kind 10 frame to be
 * passed on. hops is the hop budget written into byte 1 of the frame, and key is the lowercase hex
 * of the 16-byte id, the same string the kind 10 branch marks as seen.
 */
package unnamed;

public final class CacheEntry {
    public final int hops;
    public final long expiresAt;
    public final byte[] id, tag, nonce, sealed;

    public CacheEntry(int hops, long expiresAt, byte[] id, byte[] tag, byte[] nonce, byte[] sealed) {
        this.hops = hops;
        this.expiresAt = expiresAt;
        this.id = id;
        this.tag = tag;
        this.nonce = nonce;
        this.sealed = sealed;
    }

    /**
     * Two hex digits per byte, so a 16-byte id gives 32 characters.
     */
    public final String key() {
        return CryptoUtils.toHex(id);
    }
}
