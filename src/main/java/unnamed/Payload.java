/*
 * Holds a type code, its own copy of the given bytes and a mutable count.
 */
package unnamed;

public final class Payload {
    public final byte[] bytes;
    public final int type;
    public int count;

    public Payload(int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes.clone();
    }
}
