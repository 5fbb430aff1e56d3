/*
 * Passes Bluetooth LE advertising start results to the owning BleScanner by posting a task onto
 * its handler. Each task is tagged with advertiseId so the scanner can tell which advertisement
 * succeeded or failed; a failure also carries its error code.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class BleAdvertiseCallback extends AdvertiseCallback {
    public final int advertiseId;
    public final BleScanner owner;

    public BleAdvertiseCallback(BleScanner owner, int advertiseId) {
        this.advertiseId = advertiseId;
        this.owner = owner;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        owner.handler.post(new BleFailureTask(this, this.advertiseId, errorCode, 0));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        owner.handler.post(new AdvertiseTask(this, this.advertiseId, 0));
    }
}
