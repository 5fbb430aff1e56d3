/*
 * Reports a BLE start failure to a BleScanner, ignored when the generation token or callback is
 * stale. Kind 0 handles advertising, other kinds handle scanning.
 */
package unnamed;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;

public final class BleFailureTask implements Runnable { public final Object state; public final int token; public final int errorCode; public final int kind;
 public BleFailureTask(Object state,int token,int errorCode,int kind){this.kind=kind;this.state=state;this.token=token;this.errorCode=errorCode;} @Override public final void run(){switch(kind){
case 0:{BleAdvertiseCallback callback=(BleAdvertiseCallback)state;BleScanner scanner=callback.owner;
// ADVERTISE_FAILED_FEATURE_UNSUPPORTED is the one code that passes false.
if(scanner.generation==token&&scanner.advertiseCallback==callback)scanner.fail("Bluetooth reklamı başlayamadı (" + errorCode + ").",errorCode!=AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);break;}
// SCAN_FAILED_FEATURE_UNSUPPORTED marks scanning unsupported and not retryable;
// SCAN_FAILED_SCANNING_TOO_FREQUENTLY sets the third flag.
default:{BleScanCallback callback=(BleScanCallback)state;BleScanner scanner=callback.owner;if(scanner.generation==token&&scanner.scanCallback==callback){boolean retryable=errorCode!=ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED;scanner.scanUnsupported=!retryable;scanner.failScan("Bluetooth taraması başlayamadı (" + errorCode + ").",retryable,errorCode==ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY);}}}}}
