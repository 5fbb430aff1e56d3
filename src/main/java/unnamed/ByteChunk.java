/*
 * Mutable record of bytes, index, timestamp and count; Relay's chunk-queue mode creates one.
 */
package unnamed;

public final class ByteChunk {

    public byte[] bytes;

    public int index;

    public long timestamp;

    public int count;

}
