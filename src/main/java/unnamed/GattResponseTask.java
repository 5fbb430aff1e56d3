/*
 * Answers GATT server requests from a remote device, chosen by kind, using the scanner shared
 * through AdvertiseSlot. Kind 0 answers a request for the client configuration descriptor with the
 * current subscription state. Any other kind serves the next fragment of the head outgoing message
 * and advances that message's offset. Requests that fail the checks get failure status 257 with no
 * value.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import java.util.ArrayDeque;

public final class GattResponseTask implements Runnable {
    public final int kind;
    public final AdvertiseSlot owner;
    public final BluetoothDevice device;
    public final int status;
    public final Parcelable value;
    public final int requestId;

    public GattResponseTask(AdvertiseSlot owner, BluetoothDevice device, int status, Parcelable value, int requestId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.device = device;
        this.status = status;
        this.value = value;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        BleScanner scanner = this.owner.scanner;
        switch (this.kind) {
            case 0 -> {
                BluetoothGattDescriptor d = (BluetoothGattDescriptor)this.value;
                BleConnection session = (BleConnection) scanner.connections.get(this.device.getAddress());
                // A request is granted only for a known client-side connection with status 0 that
                // targets the client configuration descriptor.
                boolean allowed = session != null && !session.serverSide && this.status == 0 && BleScanner.CLIENT_CONFIG_UUID.equals(d.getUuid());
                // A granted reply reports disable when the connection is not subscribed. Otherwise
                // it reports enable-notification if notificationsEnabled is set, and
                // enable-indication if not.
                byte[] granted = allowed && session.notificationsEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                byte[] response = !allowed || !session.subscribed ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : granted;
                // 257 is GATT_FAILURE
                scanner.gattServer.sendResponse(this.device, this.requestId, allowed ? 0 : 257, 0, allowed ? response : null);
            }
            default -> {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)this.value;
                BleConnection session = (BleConnection) scanner.connections.get(this.device.getAddress());
                if (session != null) {
                    ArrayDeque queue = session.outgoing;
                    if (!session.serverSide && session.subscribed && session.notificationsEnabled && this.status == 0 && BleScanner.CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                        Payload head = (Payload) queue.peek();
                        // An empty queue answers with an empty value. Otherwise the fragment
                        // starts at the message's offset and is sized from the connection's mtu.
                        byte[] response = head == null ? new byte[0] : ApkUpdateChecker.createFragmentPacket(head.type, head.bytes, head.count, session.mtu);
                        // A failed send drops the connection before the offset moves, so that
                        // fragment is never counted as delivered.
                        if (!scanner.gattServer.sendResponse(this.device, this.requestId, 0, 0, response)) {
                            scanner.closeConnection(session);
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
                scanner.gattServer.sendResponse(this.device, this.requestId, 257, 0, null);
            }
        }
    }
}
