/*
 * Per-peer session record holding the session, key pair and peer id, plus a precomputed header
 * and, when a peer is named, a shared secret from RelayCrypto.buildCommand. The maps and set start
 * empty for callers to fill.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.HashSet;

public final class PeerSession {
    public final String peerId; public final HandshakeState session; public final KeyPair keyPair; public final byte[] header;
    public byte[] sharedSecret;
    public final HashMap<String,Long> outgoingByKey=new HashMap<>();
    public final HashMap<String,Long> incomingByKey=new HashMap<>();
    public final HashSet<String> seenIds=new HashSet<>();

    public PeerSession(HandshakeState session,KeyPair keyPair,String peerId)
            throws InvalidKeyException,NoSuchAlgorithmException,SignatureException {
        this.session=session; this.keyPair=keyPair; this.peerId=peerId;
        // The header is built when there is no peer, or when the counter is non-zero. It contains
        // the prefix, one step byte and 32 key bytes: raw keyBytes without a peer, or their
        // SHA-256 with a peer, whose step is counter minus 1 (counter 5 gives 4). The step byte
        // truncates, so 300 becomes 44. keyBytes must fit in 32 bytes.
        boolean includeKey=peerId!=null; byte[] prefix=session.prefix;
        int step=session.counter; boolean hasHeader=!includeKey||step!=0;
        byte[] raw=session.keyBytes;
        this.header=!hasHeader?null:ByteBuffer.allocate(prefix.length+33).put(prefix)
                .put((byte)(step-(includeKey?1:0))).put(includeKey?RelayCrypto.sha256(raw):raw).array();
        if(peerId!=null) sharedSecret=RelayCrypto.buildCommand(session,keyPair,EventStatus.RECEIVED);
    }
}
