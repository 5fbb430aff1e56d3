/*
 * Describes one session window. It holds a random 16-byte id built from a UUID, a 32-byte random
 * nonce, and a start time in seconds with an end exactly two minutes later. A null type or
 * location, or a start time of zero or less, throws IllegalArgumentException.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class SessionToken {
    public final byte[] id;
    public final long startTime;
    public final long endTime;
    public final EmergencyType type;
    public final CoarseLocation location;
    public final byte[] nonce;
    private static final long PING_INTERVAL = TimeUnit.MINUTES.toSeconds(2L);

    public SessionToken(long startTime, EmergencyType type, CoarseLocation location) {
        byte[] nonce = new byte[32];
        CryptoUtils.RANDOM.nextBytes(nonce);
        this.nonce = nonce;
        if (location == null || type == null || startTime <= 0L) {
            throw new IllegalArgumentException();
        }

        UUID uuid = UUID.randomUUID();
        id = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
        this.startTime = startTime;
        // For example, startTime 1,000 gives endTime 1,120, since PING_INTERVAL is 120 seconds.
        this.endTime = startTime + PING_INTERVAL;
        this.type = type;
        this.location = location;
    }
}
