/*
 * Runs one of four small deferred steps on a target chosen by kind. It re-enables a button, has
 * MeetService schedule a retry in 5000 ms, stops the OnlinePresence held by a PeriodicTask, or
 * shuts down an SosService. The target must have the type its kind expects, or the cast throws.
 */
package unnamed;

import android.widget.Button;

import org.quavoro.meet.MeetService;
import org.quavoro.meet.OnlinePresence;
import org.quavoro.meet.SosService;

/** Düğme ve servislerle ilgili küçük işleri yürütür. */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final Object target;

    public ServiceTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Button) target).setEnabled(true);
                return;
            case 1:
                ((MeetService) target).scheduleRefresh(5000L);
                return;
            case 2:
                ((OnlinePresence) ((PeriodicTask) target).target).stopSelf();
                return;
            default: {
                SosService service = (SosService) target;
                SosTimerController state = service.deskReport;
                // Shutdown happens only when the state is neither stopped nor active, so a run
                // that comes after an explicit stop or after an alert became active does nothing.
                if (!state.stopped && !state.isActive()) {
                    service.shutDown();
                }
            }
        }
    }
}
