/*
 * Runs one posted callback chosen by kind. Kind 0 handles a scan result for the scanner's current
 * scan, kinds 1 to 4 finish GATT client requests of one connection (services discovered,
 * characteristic write, descriptor write, read), and kind 5 is the chat screen's
 * conversation-starter button. first, second and third are cast back to what each caller stored.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.widget.EditText;

public final class BleCallbackTask implements Runnable {
    public final int kind;
    public final Object first, second, third;

    public BleCallbackTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Only results of the scan that is still running count.
                BleScanCallback callback = (BleScanCallback) first;
                BleScanner scanner = callback.owner;
                if (scanner.generation == (Integer) second && scanner.scanCallback == callback) scanner.onScanResult((ScanResult) third);
                return;
            }
            case 5: {
                // The prompt changes with the peer and with the number of messages so far.
                EditText field = (EditText) first;
                int i = Math.floorMod(((String) second).hashCode() + (Integer) third, TopicUtils.TURKISH_PROMPTS.length);
                field.setText(AuthUtil.localize(TopicUtils.TURKISH_PROMPTS[i], TopicUtils.ENGLISH_PROMPTS[i]));
                field.setSelection(field.length());
                return;
            }
        }
        GattCallbackRelay relay = (GattCallbackRelay) first;
        BleConnection c = relay.connection;
        BleScanner scanner = relay.manager;
        switch (kind) {
            case 1: {
                // Services discovered: both characteristics must be there; then the MTU is raised.
                BluetoothGatt gatt = (BluetoothGatt) second;
                BluetoothGattService service = gatt.getService(scanner.serviceUuid.getUuid());
                if ((Integer) third == BluetoothGatt.GATT_SUCCESS && service != null) {
                    c.notifyCharacteristic = service.getCharacteristic(BleScanner.NOTIFY_CHARACTERISTIC);
                    c.writeCharacteristic = service.getCharacteristic(BleScanner.WRITE_CHARACTERISTIC_UUID);
                }
                if (c.notifyCharacteristic == null || c.writeCharacteristic == null || !gatt.requestMtu(517)) scanner.closeConnection(c);
                return;
            }
            case 2: {
                c.writePending = false;
                if ((Integer) third != BluetoothGatt.GATT_SUCCESS) scanner.closeConnection(c);
                else scanner.sendNext(c);
                return;
            }
            case 3: {
                // The CCCD is written: the link is ready, and the server is read once in case it
                // queued data before the subscription was confirmed here.
                c.writePending = false;
                if ((Integer) second != BluetoothGatt.GATT_SUCCESS) {
                    scanner.closeConnection(c);
                    return;
                }
                c.notificationsEnabled = (c.notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                c.indicationsEnabled = !c.notificationsEnabled;
                c.subscribed = true;
                c.busy = true;
                scanner.linkReady(c);
                scanner.sendNext(c);
                return;
            }
            default: {
                // A read: an empty value means the server has nothing more queued.
                byte[] value = (byte[]) third;
                c.writePending = false;
                if ((Integer) second != BluetoothGatt.GATT_SUCCESS) {
                    scanner.closeConnection(c);
                    return;
                }
                if (value == null || value.length == 0) c.busy = false;
                else scanner.handleValue(c, value);
                scanner.sendNext(c);
            }
        }
    }
}
