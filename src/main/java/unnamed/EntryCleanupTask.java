/*
 * Every mode first checks that manager.isIdle(entry) still holds when the task runs. Modes 0, 1
 * and 2 then add one condition on the entry before calling closeConnection. Any other mode instead marks
 * the entry busy and requeues it.
 */
package unnamed;

/** Deferred check on a connection entry that releases or requeues it, chosen by mode. */
public final class EntryCleanupTask implements Runnable {
    public final int mode;
    public final BleScanner manager;
    public final BleConnection entry;

    public EntryCleanupTask(BleScanner manager, BleConnection entry, String payload, Payload payloadObj) {
        mode = 0;
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public final void run() {
        switch (mode) {
            case BleScanner.NOT_SUBSCRIBED -> {
                // Mode 1 releases only when notifications are not enabled; mode 2 releases only
                // while the entry is still connected.
                if (manager.isIdle(entry) && !entry.notificationsEnabled)
                    manager.closeConnection(entry);
            }
            case 2 -> {
                if (manager.isIdle(entry) && entry.connected) manager.closeConnection(entry);
            }
            default -> {
                if (manager.isIdle(entry)) {
                    // busy is set before requeue, so the entry is already flagged when requeue
                    // receives it.
                    entry.busy = true;
                    manager.requeue(entry);
                }
            }
            case BleScanner.STALLED -> {
                // Mode 0 releases an idle entry only when pendingCount is above zero; an entry
                // with nothing pending stays as it is.
                if (manager.isIdle(entry) && entry.pendingCount > 0) manager.closeConnection(entry);
            }
        }
    }

    public EntryCleanupTask(int mode, BleConnection entry, BleScanner manager) {
        this.mode = mode;
        this.manager = manager;
        this.entry = entry;
    }
}
