/*
 * Pairs two endpoint strings under a circuit token, with an expiry 240000 ms (four minutes) after
 * the given time. peerOf returns the other endpoint, or null for a string that matches neither.
 */
package unnamed;

/** İki uç arasındaki süreli bağlantıyı tutar. */
public final class PeerLink {
    public final String token;
    public final String endpointA, endpointB;
    public final long expiresAt;

    public PeerLink(String token, String endpointA, String endpointB, long now) {
        this.token = token;
        this.endpointA = endpointA; this.endpointB = endpointB;
        this.expiresAt = now + 240_000L;
    }

    public final String peerOf(String endpoint) {
        if (endpointA.equals(endpoint)) return endpointB;
        if (endpointB.equals(endpoint)) return endpointA;
        return null;
    }
}
