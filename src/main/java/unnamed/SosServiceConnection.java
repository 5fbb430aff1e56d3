/*
 * Connects AlertController to SosService. On connect it takes the service from the SosBinder and
 * stores it in the controller; on disconnect it clears it. Both times it asks the controller to
 * refresh its state. The cast requires the binder to be a SosBinder.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class SosServiceConnection implements ServiceConnection {
    public final AlertController owner;

    public SosServiceConnection(AlertController owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        owner.service = ((SosBinder) binder).service;
        owner.refreshState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        owner.service = null;
        owner.refreshState();
    }
}
