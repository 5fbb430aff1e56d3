/*
 * Cancels the wrapped CancellationSignal when run, so a cancellation can be posted as a Runnable.
 */
package unnamed;

import android.os.CancellationSignal;

public final class CancelTask implements Runnable {
    public final int kind;
    public final CancellationSignal signal;
    public CancelTask(final CancellationSignal signal,final int kind){
        this.kind=kind;
        this.signal=signal;
    }
    @Override
    public final void run(){
        this.signal.cancel();
    }
}
