/*
 * Cancelling the dialog, for example with back, also cancels the stored CancellationSignal, so the
 * operation watching it can stop; a plain dismiss does not trigger this.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.CancellationSignal;

/** Diyalog iptal edildiğinde bağlı işlemi de iptal eder. */
public final class CancelSignalListener implements DialogInterface.OnCancelListener {
    public final CancellationSignal signal;

    public CancelSignalListener(CancellationSignal signal) {
        this.signal = signal;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        signal.cancel();
    }
}
