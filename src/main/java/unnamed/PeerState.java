/*
 * Mutable per-peer record tied to a probe id; SignatureCache discards it and starts a new one
 * whenever that id changes.
 */
package unnamed;

public final class PeerState {
    public final String id;
    public String text = "";
    public boolean sent;
    public boolean acked;
    public boolean failed;
    public boolean closed;
    public boolean dirty;
    public long startedAt = -1;
    public long endedAt = -1;

    public PeerState(String id) {
        this.id = id;
    }
}
