/*
 * Runnable that flushes the chat's update queue and discards any exception, so nothing escapes to
 * the executing thread. Both kind values run the same flush.
 */
package unnamed;

public final class RefreshTask implements Runnable {
    public final int kind;
    public final MeetSession session;

    public RefreshTask(MeetSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                try {
                    UpdateUtils.flushQueue(session);
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                try {
                    UpdateUtils.flushQueue(session);
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
