/*
 * Receives Bluetooth GATT callbacks for one connection and re-posts each one as a task on
 * BleScanner's handler. The handler's queue runs them one at a time, in the order they arrived.
 * Each event is first wrapped in a GattCallbackTask, BleCallbackTask or DispatchRunnable tagged
 * with a kind number, and runOnHandler wraps that again. Notification and read values are copied
 * before posting, and only the scanner's notify and read characteristics are forwarded.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public final class GattCallbackRelay extends BluetoothGattCallback {

    public final int token;
    public final BleScanner manager;
    public final BleConnection connection;

    public GattCallbackRelay(int token, BleConnection connection, BleScanner manager) {

        this.manager = manager;

        this.token = token;
        this.connection = connection;
    }

    // GATT callbacks arrive on a binder thread; hand them over to the scanner's handler
    public void runOnHandler(Runnable r) {
        // Each runnable is wrapped again in a kind 5 DispatchRunnable that also receives this
        // relay.
        manager.handler.post(
                new DispatchRunnable(this, r, 5));
    }

    @Override
    public void onConnectionStateChange(
            BluetoothGatt gatt, int status, int newState) {

        runOnHandler(new GattCallbackTask(this, status, newState, gatt, 0));
    }

    @Override
    public void onMtuChanged(
            BluetoothGatt gatt, int mtu, int status) {

        runOnHandler(new GattCallbackTask(this, mtu, status, gatt, 1));
    }

    @Override
    public void onServicesDiscovered(
            BluetoothGatt gatt, int status) {

        runOnHandler(new BleCallbackTask(this, gatt, status, 1));
    }
    
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        runOnHandler(new BleCallbackTask(this, characteristic, status, 2));
    }

    @Override
    public void onDescriptorWrite(
            BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor,
            int status) {

        runOnHandler(new BleCallbackTask(this, status, descriptor, 3));
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {

        byte[] value = characteristic.getValue();

        if (BleScanner.NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {

            // Only the notify characteristic is forwarded. Its value is copied because the
            // characteristic's array can change before the handler runs, and a null value posts
            // nothing.
            byte[] copy = value == null ? null : value.clone();

            if (copy != null) {
                runOnHandler(
                        new DispatchRunnable(this, copy, 4));
            }
        }
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value) {

        if (BleScanner.NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {

            // This overload receives the value directly. It is still cloned so the queued task
            // keeps bytes of its own.
            byte[] copy = value.clone();

            runOnHandler(
                    new DispatchRunnable(this, copy, 4));
        }
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            int status) {

        byte[] value = characteristic.getValue();

        if (BleScanner.READ_CHARACTERISTIC.equals(characteristic.getUuid())) {

            // Unlike notifications, a read with a null value is still posted together with its
            // status, so a failed read also reaches the handler.
            byte[] valueCopy = value == null ? null : value.clone();

            runOnHandler(
                    new BleCallbackTask(this, status, valueCopy, 4));
        }
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            byte[] value,
            int status) {

        if (BleScanner.READ_CHARACTERISTIC.equals(characteristic.getUuid())) {

            byte[] valueCopy = value == null ? null : value.clone();

            runOnHandler(
                    new BleCallbackTask(this, status, valueCopy, 4));
        }
    }
}
