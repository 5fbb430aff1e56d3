/*
 * GATT server callback of one BleScanner generation. Server callbacks arrive on a binder thread;
 * each one is wrapped in the task that handles it and posted to the scanner's handler inside a
 * kind 6 DispatchRunnable, which drops it once the scanner has moved to another generation.
 * Written values are copied before posting.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

public final class AdvertiseSlot extends BluetoothGattServerCallback {
    public final BleScanner scanner;
    public final int generation;

    public AdvertiseSlot(BleScanner scanner, int generation) {
        this.scanner = scanner;
        this.generation = generation;
    }

    public void post(Runnable task) {
        scanner.handler.post(new DispatchRunnable(this, task, 6));
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        post(new GattCallbackTask(this, device, status, newState));
    }

    // Status 0 starts advertising; any other status reports the failure.
    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        post(new AdvertiseTask(this, status, 1));
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        post(new GattResponseTask(this, device, offset, characteristic, requestId, 1));
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        post(new GattResponseTask(this, device, offset, descriptor, requestId, 0));
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        post(new GattWriteTask(this, device, characteristic, preparedWrite, offset, value == null ? null : value.clone(), responseNeeded, requestId));
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        post(new GattWriteTask(this, device, value == null ? null : value.clone(), descriptor, preparedWrite, offset, responseNeeded, requestId));
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        post(new MtuUpdateTask(this, device, status, 0));
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        post(new MtuUpdateTask(this, device, mtu, 1));
    }
}
