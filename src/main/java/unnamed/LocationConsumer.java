/*
 * Turns each location fix into a grid key and queues a DispatchRunnable with kind 10 on the
 * presence executor.
 */
package unnamed;

import android.location.Location;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.quavoro.meet.OnlinePresence;

public final class LocationConsumer implements Consumer{
    public final PeriodicTask task;
    public LocationConsumer(final PeriodicTask task){
        this.task=task;
    }
    @Override
    public final void accept(final Object fix){
        final Location location=(Location)fix;
        final OnlinePresence owner=(OnlinePresence)task.target;
        // A null fix, a non-discoverable owner or a shut-down executor all drop the update
        // silently, because execute on a shut-down executor would be rejected.
        if(location!=null){
            if(owner.isWebVisible()){
                final ExecutorService executor=owner.worker;
                if(!executor.isShutdown()){
                    final String cell=UpdateUtils.gridKey(location.getLatitude(),location.getLongitude());
                    executor.execute(new DispatchRunnable(task,cell,10));
                }
            }
        }
    }
}
