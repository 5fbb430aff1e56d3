/*
 * Mutable holder for a sync run's state, flags, retry count, phase, label and timestamps, with no
 * logic of its own.
 */
package unnamed;

public final class SyncState {
    public int state;
    public int flags;
    public int retries;
    public int phase;
    public String label;
    public long startedAt;
    public long updatedAt;
    public long deadline;
}
