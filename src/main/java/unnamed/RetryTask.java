/*
 * Runs one step of the SosTimerController, chosen by type; any type other than 0 just calls stop.
 * Type 0 reads state, session and client under the controller's lock, then makes the receipt
 * request outside the lock. It takes the lock again to apply the result, and does so only if
 * isCurrent still confirms the same session and state.
 */
package unnamed;

public final class RetryTask implements Runnable {
    public final int type;
    public final SosTimerController connector;

    public RetryTask(SosTimerController connector, int type) {
        this.type = type;
        this.connector = connector;
    }

    @Override
    public final void run() {
        int s;
        switch (this.type) {
            case 0 -> {
                SessionToken session;
                Relay current;
                synchronized (this.connector) {
                    this.connector.checkExpiry();
                    s = this.connector.state;
                    if (this.connector.stopped || s != 3 && s != 5) {
                        return;
                    }
                    session = this.connector.session;
                    current = this.connector.client;
                }
                // State 3 requests receipt type 1 and moves to state 4. State 5 requests type 2
                // and moves to state 6, after which reset runs.
                int type = s == 3 ? 1 : 2;
                // An exception from the request is swallowed and the state stays as it was.
                try {
                    if (current.sendSos(session, type, new Cancellable(this.connector, session, s))) {
                        synchronized (this.connector) {
                            if (this.connector.isCurrent(session, s)) {
                                this.connector.state = type == 1 ? 4 : 6;
                                if (this.connector.state == 6) {
                                    this.connector.reset();
                                }
                            }
                        }
                    }
                }
                catch (Exception retry) {
                }
            }
            default -> this.connector.stop();
        }
    }
}
