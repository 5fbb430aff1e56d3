/*
 * Passes Bluetooth LE advertising start results to the owning BleScanner by posting a task onto
 * its handler. Each task is tagged with the scanner generation the advertisement was started in,
 * so the scanner can drop results of an older one; a failure also carries its error code.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class BleAdvertiseCallback extends AdvertiseCallback {
    public final int generation;
    public final BleScanner owner;

    public BleAdvertiseCallback(BleScanner owner, int generation) {
        this.generation = generation;
        this.owner = owner;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        owner.handler.post(new BleFailureTask(this, this.generation, errorCode, 0));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        owner.handler.post(new AdvertiseTask(this, this.generation, 0));
    }
}
