/*
 * Thin wrappers over the Android GATT calls that take the value as an argument: a client
 * characteristic write, and a server-side indication or notification to one device.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

public abstract class GattHelper {
    /**
     * Writes with the default write type, which asks for a response, and returns the platform
     * status code.
     */
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        return gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    /**
     * Passing true requests an indication, which the remote side must confirm. The platform status
     * code is returned.
     */
    public static int notifyIndication(BluetoothGattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        return server.notifyCharacteristicChanged(device, characteristic, true, value);
    }

    /**
     * Same call with false, which sends a plain notification; its status result is dropped.
     */
    public static void notifyCharacteristic(BluetoothGattServer server, BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        server.notifyCharacteristicChanged(device, characteristic, false, value);
    }
}
