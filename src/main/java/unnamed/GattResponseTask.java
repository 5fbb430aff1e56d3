/*
 * Answers GATT server requests from a remote device, chosen by kind, using the scanner shared
 * through AdvertiseSlot. Kind 0 answers a request for the client configuration descriptor with the
 * current subscription state. Any other kind serves the next fragment of the head outgoing message
 * and advances that message's offset. Requests that fail the checks get GATT_FAILURE with no
 * value.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import java.util.ArrayDeque;

public final class GattResponseTask implements Runnable {
    public final int kind;
    public final AdvertiseSlot owner;
    public final BluetoothDevice device;
    public final int offset;
    public final Parcelable attribute;
    public final int requestId;

    public GattResponseTask(AdvertiseSlot owner, BluetoothDevice device, int offset, Parcelable attribute, int requestId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.device = device;
        this.offset = offset;
        this.attribute = attribute;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        BleScanner scanner = this.owner.scanner;
        switch (this.kind) {
            case 0 -> {
                BluetoothGattDescriptor d = (BluetoothGattDescriptor)this.attribute;
                BleConnection connection = scanner.connections.get(this.device.getAddress());
                // A request is granted only for a known client-side connection at offset 0 that
                // targets the client configuration descriptor.
                boolean allowed = connection != null && !connection.serverSide && this.offset == 0 && BleScanner.CLIENT_CONFIG_UUID.equals(d.getUuid());
                // A granted reply reports disable when the connection is not subscribed. Otherwise
                // it reports enable-notification if notificationsEnabled is set, and
                // enable-indication if not.
                byte[] granted = allowed && connection.notificationsEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                byte[] response = !allowed || !connection.subscribed ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : granted;
                scanner.gattServer.sendResponse(this.device, this.requestId, allowed ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, 0, allowed ? response : null);
            }
            default -> {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)this.attribute;
                BleConnection connection = scanner.connections.get(this.device.getAddress());
                if (connection != null) {
                    ArrayDeque<Payload> queue = connection.outgoing;
                    if (!connection.serverSide && connection.subscribed && connection.notificationsEnabled && this.offset == 0 && BleScanner.CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        Payload head = queue.peek();
                        // An empty queue answers with an empty value. Otherwise the fragment
                        // starts at the message's offset and is sized from the connection's mtu.
                        byte[] response = head == null ? new byte[0] : ApkUpdateChecker.createFragmentPacket(head.type, head.bytes, head.count, connection.mtu);
                        // A failed send drops the connection before the offset moves, so that
                        // fragment is never counted as delivered.
                        if (!scanner.gattServer.sendResponse(this.device, this.requestId, BluetoothGatt.GATT_SUCCESS, 0, response)) {
                            scanner.closeConnection(connection);
                            return;
                        }
                        if (head != null) {
                            // advance by the payload bytes sent, i.e. the fragment less its 6 leading bytes
                            head.count = response.length - 6 + head.count;
                            // The message is dequeued only when its offset reaches exactly the
                            // payload length. For example, fragments of 106, 106 and 56 bytes move
                            // a 250-byte payload's offset to 100, 200 and 250, and only then is it
                            // removed.
                            if (head.count == head.bytes.length) {
                                queue.remove();
                            }
                        }
                        return;
                    }
                }
                // Every path that is not granted ends here, including an unknown device or a wrong
                // characteristic.
                scanner.gattServer.sendResponse(this.device, this.requestId, BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }
    }
}
