/*
 * Each apply call returns a new AccountRecord wrapping what the router's transport reads under the
 * stored key.
 */
package unnamed;

import java.util.function.Function;

public final class RecordMapper implements Function {
    public final PeerSync store;
    public final String key;

    public RecordMapper(PeerSync store, String key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public final Object apply(Object p) {
        return new AccountRecord(((MeshRouter) store.owner).transport.peerIdFor(key));
    }
}
