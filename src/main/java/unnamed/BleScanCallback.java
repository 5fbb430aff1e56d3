/*
 * Receives BLE scan callbacks and reposts each one onto the owning BleScanner's handler, tagged
 * with the scanner generation this callback was made for. Failures are posted as kind 1 with the error code, and
 * results as kind 0 with the ScanResult.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

// Forwards scan results and failures to the scanner's handler.
public final class BleScanCallback extends ScanCallback {
    public final int generation; public final BleScanner owner;

    public BleScanCallback(BleScanner owner, int generation) { this.generation = generation; this.owner = owner; }

    @Override public void onScanFailed(int errorCode) {
        owner.handler.post(new BleFailureTask(this, generation, errorCode, 1));
    }

    @Override public void onScanResult(int callbackType, ScanResult result) {
        owner.handler.post(new BleCallbackTask(this, generation, result, 0));
    }
}
