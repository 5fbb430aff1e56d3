/*
 * A phone linked to us over Bluetooth and whether it has our current alert packet yet. timestamp
 * is when that packet was last handed to the link, or -1 while it still has to be sent.
 */
package unnamed;

public final class TrackedPeer {
    public final String address;
    public long timestamp = -1L;

    public TrackedPeer(String address) {
        this.address = address;
    }
}
