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
        int state;
        switch (this.type) {
            case 0 -> {
                SessionToken session;
                Relay client;
                synchronized (this.connector) {
                    this.connector.checkExpiry();
                    state = this.connector.state;
                    if (this.connector.stopped || state != 3 && state != 5) {
                        return;
                    }
                    session = this.connector.session;
                    client = this.connector.client;
                }
                // State 3 requests receipt type 1 and moves to state 4. State 5 requests type 2
                // and moves to state 6, after which reset runs.
                int receiptType = state == 3 ? 1 : 2;
                // An exception from the request is swallowed and the state stays as it was.
                try {
                    if (client.sendSos(session, receiptType, new Cancellable(this.connector, session, state))) {
                        synchronized (this.connector) {
                            if (this.connector.isCurrent(session, state)) {
                                this.connector.state = receiptType == 1 ? 4 : 6;
                                if (this.connector.state == 6) {
                                    this.connector.reset();
                                }
                            }
                        }
                    }
                }
                catch (Exception ignored) {
                }
            }
            default -> this.connector.stop();
        }
    }
}
