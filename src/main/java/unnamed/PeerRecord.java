/*
 * Holds the mutable per-address peer state: flags plus timestamps that stay -1 until they are set.
 */
package unnamed;

public final class PeerRecord {
    public final String address;
    public boolean active, blocked, muted, pinned; public long firstSeenAt = -1, lastSeenAt = -1, lastAttemptAt = -1;

    public PeerRecord(String address) { this.address = address; }
}
