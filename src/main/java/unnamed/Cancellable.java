/*
 * Guard for one SOS desk request. Relay asks it before connecting, before writing the body and on
 * every chunk read; it stays true only while the controller is not stopped and still holds the
 * same session in the state the request was started for, so a stopped, replaced, advanced or
 * expired alert abandons its request.
 */
package unnamed;

import java.util.function.BooleanSupplier;

public final class Cancellable implements BooleanSupplier {
    public final SosTimerController connector;
    public final SessionToken session;
    public final int expectedState;

    public Cancellable(SosTimerController connector, SessionToken session, int expectedState) {
        this.connector = connector;
        this.session = session;
        this.expectedState = expectedState;
    }

    /**
     * True means the request is still wanted.
     */
    @Override
    public final boolean getAsBoolean() {
        return connector.isCurrent(session, expectedState);
    }
}
