/*
 * Runs one deferred BleScanner action picked by kind, so one class serves several scheduled
 * callbacks.
 */
package unnamed;

public final class BluetoothTask implements Runnable{ public final BleScanner owner; public final int kind; public BluetoothTask(BleScanner owner,int kind){this.kind=kind;this.owner=owner;} @Override public final void run(){switch(kind){
case 0:owner.pauseAll();break;
case 1:owner.pauseScanningOnly();break;
case 2:if(owner.running&&!owner.scanPaused)owner.start();break;
// Any other kind first clears bluetoothOffPending, then pauses everything.
default:owner.bluetoothOffPending=null;owner.pauseAll();}}}
