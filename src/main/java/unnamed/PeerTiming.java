/*
 * Plain mutable holder of per-peer timestamps and an attempt counter.
 */
package unnamed;

public final class PeerTiming{
    public long firstSeen;
    public long lastSeen;
    public long lastSent;
    public long lastReceived;
    public long lastChecked;
    public int attempts;
}
