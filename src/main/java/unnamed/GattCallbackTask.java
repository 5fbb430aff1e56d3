/*
 * Runs one GATT callback as a posted task, with kind choosing the handler. Kind 0 handles client
 * connection-state changes and kind 1 handles MTU changes. Any other value, including kind 2 from
 * the AdvertiseSlot constructor, handles server-side connection changes. owner and target are cast
 * back to the types each constructor stored.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

// Handles GATT connection-state, MTU and server connection callbacks.
public final class GattCallbackTask implements Runnable {
    public final int kind; public final Object owner, target; public final int status, newState;
    public GattCallbackTask(AdvertiseSlot owner, BluetoothDevice target, int status, int newState) {
        this.kind = 2; this.owner = owner; this.target = target; this.status = status; this.newState = newState;
    }
    public GattCallbackTask(GattCallbackRelay owner, int status, int newState, BluetoothGatt gatt, int kind) {
        this.kind = kind; this.owner = owner; this.status = status; this.newState = newState; this.target = gatt;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                GattCallbackRelay relay = (GattCallbackRelay) owner; BluetoothGatt gatt = (BluetoothGatt) target;
                BleConnection c = relay.connection; BleScanner scanner = relay.manager;
                // A failed status or a disconnect closes the connection. On connect, a false from
                // discoverServices closes it too.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) scanner.closeConnection(c);
                else if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) scanner.closeConnection(c);
                break;
            }
            case 1: {
                GattCallbackRelay relay = (GattCallbackRelay) owner; BluetoothGatt gatt = (BluetoothGatt) target;
                BleConnection c = relay.connection; BleScanner scanner = relay.manager;
                // mtu is updated only when newState equals GATT_SUCCESS, to status minus 3 clamped
                // to 20..512. For example, 247 gives 244, 23 gives 20 and 600 gives 512.
                if (newState == BluetoothGatt.GATT_SUCCESS) { c.mtu = Math.max(20, Math.min(512, status - 3)); }
                // Subscription starts only while neither notifications nor indications are enabled
                // on the connection.
                if (!c.notificationsEnabled && !c.indicationsEnabled) scanner.subscribeAll(gatt, c);
                break;
            }
            default:
                AdvertiseSlot slot = (AdvertiseSlot) owner; BluetoothDevice device = (BluetoothDevice) target;
                BleScanner scanner = slot.scanner; BleConnection c = scanner.connections.get(device.getAddress());
                // This branch runs on success or on any non-disconnected state. It clears the
                // pending address and closes only a client-side connection to that device.
                if (status == BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_DISCONNECTED) {
                    scanner.pendingAddresses.remove(device.getAddress());
                    if (c != null && !c.serverSide) scanner.closeConnection(c);
                }
                break;
        }
    }
}
