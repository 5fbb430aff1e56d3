/*
 * Key side of the SOS relay, owned by one SessionManager. current is the signed request of our own
 * alert (a PeerSession with no peer); byKey holds, per event id, the PeerSession made for a request
 * heard from a peer, whose header is the packet we pass on and whose keys sign our replies. tracked
 * lists the phones linked to us, by address. active is the forwarding switch: while it is off,
 * nothing heard from others is passed on.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class NearbyTracker {
    public final SessionManager host;
    public PeerSession current;
    public final HashMap<UUID, PeerSession> byKey = new HashMap<>();
    public final LinkedHashMap<String, TrackedPeer> tracked = new LinkedHashMap<>();
    public boolean active;

    public NearbyTracker(SessionManager host) {
        this.host = host;
    }

    public final void setEnabled(boolean enabled) {
        this.active = enabled;
    }
}
