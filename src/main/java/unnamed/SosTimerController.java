/*
 * Runs one timed SOS session at a time on a single scheduler thread. start builds a Relay client
 * and a SessionToken, sets a deadline on the monotonic clock and polls a RetryTask every five
 * seconds. checkExpiry runs from isActive and isCurrent and moves the state to STOPPED once either
 * clock passes the session window. stop cannot be undone: it sets stopped, so later starts do
 * nothing, and it shuts the scheduler down.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quavoro.meet.SosService;
import org.quavoro.common.BuildConfig;

public final class SosTimerController {
    private static final int INACTIVE = 1;
    private static final int STARTING = 3;
    private static final int ACTIVE = 4;
    private static final int STOPPED = 7;

    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    public Relay client;
    public SessionToken session;
    public ScheduledFuture pollFuture;
    public long expiresAt;
    public int state = INACTIVE;
    public boolean stopped;
    public final Context appContext;

    public SosTimerController(SosService service) {
        appContext = service.getApplicationContext();
    }

    public final synchronized void start(long nowMillis, EmergencyType emergencyType, CoarseLocation coarseLocation) {
        // Clearing first cancels any earlier poll, so only one session's task stays scheduled.
        reset();
        state = INACTIVE;
        if (!stopped && coarseLocation != null) {
            try {
                String baseUrl = AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL);
                client = new Relay(baseUrl);
            } catch (RuntimeException e) {
                // A runtime failure while building the client leaves state 2 with no session and
                // nothing scheduled.
                state = 2;
                return;
            }
            session = new SessionToken(nowMillis / 1000L, emergencyType, coarseLocation);
            // The deadline uses elapsedRealtime, which wall-clock changes do not shift. For
            // example, nowMillis 10,000,000 gives startTime 10,000 s and endTime 10,120 s, so the
            // deadline is 120,000 ms from now, floored at zero.
            expiresAt = SystemClock.elapsedRealtime()
                    + Math.max(0L, session.endTime * 1000L - nowMillis);
            state = STARTING;
            // The first poll runs at once; each later run starts 5 seconds after the previous one
            // finishes.
            pollFuture = scheduler.scheduleWithFixedDelay(new RetryTask(this, 0),
                    0L, 5L, TimeUnit.SECONDS);
        }
    }

    public final synchronized boolean isActive() {
        checkExpiry();
        return state == STARTING || state == ACTIVE;
    }

    /**
     * Every caller in this class already holds the monitor. cancel(false) lets a running poll
     * finish but stops further runs.
     */
    public final void reset() {
        if (pollFuture != null) {
            pollFuture.cancel(false);
        }
        pollFuture = null;
        session = null;
        client = null;
        expiresAt = 0L;
    }

    public final void stop() {
        synchronized (this) {
            stopped = true;
            reset();
            state = INACTIVE;
            scheduler.shutdownNow();
        }
    }

    /**
     * The identity comparison ties a RetryTask to the exact session it was scheduled for, so a
     * task left over from a replaced session sees false.
     */
    public final synchronized boolean isCurrent(SessionToken session, int expectedState) {
        checkExpiry();
        return !stopped && session == this.session && state == expectedState;
    }

    public final void checkExpiry() {
        // Ends the session on the monotonic deadline, at the wall-clock end time, or when the wall
        // clock reads more than 5 seconds before the start time.
        if (session != null && (SystemClock.elapsedRealtime() >= this.expiresAt
                || System.currentTimeMillis() / 1000L >= session.endTime
                || System.currentTimeMillis() / 1000L < session.startTime - 5L)) {
            reset();
            state = STOPPED;
        }
    }

    public final synchronized void withdraw() {
        if (isActive()) {
            state = 5;
            scheduler.execute(new RetryTask(this, 0));
        }
    }

}
