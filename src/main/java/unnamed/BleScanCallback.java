/*
 * Receives BLE scan callbacks and reposts each one onto the owning BleScanner's handler, tagged
 * with this callback's request code. Failures are posted as kind 1 with the error code, and
 * results as kind 0 with the ScanResult.
 */
package unnamed;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

// Forwards scan results and failures to the scanner's handler.
public final class BleScanCallback extends ScanCallback {
    public final int requestCode; public final BleScanner owner;

    public BleScanCallback(BleScanner owner, int requestCode) { this.requestCode = requestCode; this.owner = owner; }

    @Override public void onScanFailed(int errorCode) {
        owner.handler.post(new BleFailureTask(this, requestCode, errorCode, 1));
    }

    @Override public void onScanResult(int callbackType, ScanResult result) {
        owner.handler.post(new BleCallbackTask(this, requestCode, result, 0));
    }
}
