/*
 * Mutable holder for a count and a millisecond timestamp, with no logic.
 */
package unnamed;

public final class Counter {
    public int count;
    public long timeMillis;
}
