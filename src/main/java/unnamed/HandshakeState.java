/*
 * One type-3 SOS request, either built for our own alert by RelayCrypto.buildPacket or parsed from
 * a peer by parseRequest. prefix is the signed packet up to the chain byte, digest the SHA-256 of
 * the signed body, counter the number of hash steps still left in the chain and keyBytes the seed
 * at that step. PeerSession turns these into the packet it passes on.
 */
package unnamed;

import java.security.PublicKey;
import java.util.UUID;

public final class HandshakeState {
    public final UUID sessionId;
    public final long timestamp;
    public final EmergencyType category;
    /** Null when the sender shared no location. */
    public final CoarseLocation location;
    public final PublicKey deviceKey;
    public final byte[] prefix;
    public final byte[] digest;
    public final int counter;
    public final byte[] keyBytes;

    public HandshakeState(UUID sessionId, long timestamp, EmergencyType category, CoarseLocation location,
                          PublicKey deviceKey, byte[] prefix, byte[] digest, int counter, byte[] keyBytes) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.category = category;
        this.location = location;
        this.deviceKey = deviceKey;
        this.prefix = prefix;
        this.digest = digest;
        this.counter = counter;
        this.keyBytes = keyBytes;
    }
}
