/*
 * Runnable that flushes the chat's update queue and discards any exception, so nothing escapes to
 * the executing thread. Both kind values run the same flush.
 */
package unnamed;

public final class RefreshTask implements Runnable {
    public final int kind;
    public final MeetSession context;

    public RefreshTask(MeetSession context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        MeetSession meetChat = context;
        switch (kind) {
            case 0: {
                try {
                    UpdateUtils.flushQueue(meetChat);
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                try {
                    UpdateUtils.flushQueue(meetChat);
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
