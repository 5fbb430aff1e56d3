/*
 * Reacts to Bluetooth adapter state broadcasts for a BleScanner: it restarts the scanner when the
 * adapter turns on and stops the radio with a status message when it turns off.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final BleScanner owner;

    public BluetoothStateReceiver(BleScanner owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Handler handler = this.owner.handler;
        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
        // Pending handler work is dropped and retryCount reset before the restart, so stale
        // callbacks don't run against it. A missing extra gives -1 and matches neither branch.
        if (state == BluetoothAdapter.STATE_ON && this.owner.running && !this.owner.scanPaused) {
            handler.removeCallbacksAndMessages(null);
            this.owner.retryCount = 0;
            this.owner.stopRadio();
            this.owner.start();
        } else if (state == BluetoothAdapter.STATE_OFF && this.owner.running) {
            handler.removeCallbacksAndMessages(null);
            this.owner.stopRadio();
            this.owner.listener.onInfo("Bluetooth kapalı; açıldığında otomatik devam edilecek.");
        }
    }
}
