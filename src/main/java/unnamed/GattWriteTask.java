/*
 * Handles one GATT server write request, deferred as a Runnable; mode 0 is a characteristic write
 * and mode 1 a descriptor write, set by the constructor used. Descriptor writes to the client
 * configuration create and subscribe a BleConnection for the remote device. Characteristic writes
 * pass message bytes from such a subscribed device to the scanner. Both look the device up by
 * address in scanner.connections, send the GATT response before acting, and drop the connection
 * when the response cannot be sent.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcelable;

import java.util.Arrays;

/** GATT sunucusuna gelen karakteristik ve tanımlayıcı yazma isteklerini işler. */
public final class GattWriteTask implements Runnable {
    public final int mode;
    public final AdvertiseSlot server;
    public final BluetoothDevice device;
    /**
     * Typed as Parcelable so it can hold either a characteristic or a descriptor; run casts it
     * back according to mode.
     */
    public final Parcelable attribute;
    public final boolean longWrite;
    public final int offset;
    public final byte[] value;
    public final boolean responseNeeded;
    public final int requestId;

    public GattWriteTask(AdvertiseSlot server, BluetoothDevice device,
                  BluetoothGattCharacteristic characteristic, boolean longWrite,
                  int offset, byte[] value, boolean responseNeeded,
                  int requestId) {
        this.mode = 0;
        this.server = server;
        this.device = device;
        this.attribute = characteristic;
        this.longWrite = longWrite;
        this.offset = offset;
        this.value = value;
        this.responseNeeded = responseNeeded;
        this.requestId = requestId;
    }

    public GattWriteTask(AdvertiseSlot server, BluetoothDevice device,
                  byte[] value, BluetoothGattDescriptor descriptor,
                  boolean longWrite, int offset, boolean responseNeeded,
                  int requestId) {
        this.mode = 1;
        this.server = server;
        this.device = device;
        this.value = value;
        this.attribute = descriptor;
        this.longWrite = longWrite;
        this.offset = offset;
        this.responseNeeded = responseNeeded;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: characteristicWrite(server, device, (BluetoothGattCharacteristic) attribute,
                    longWrite, offset, value, responseNeeded, requestId); return;
            default: descriptorWrite(server, device, value, (BluetoothGattDescriptor) attribute,
                    longWrite, offset, responseNeeded, requestId);
        }
    }

    // Abone olmuş istemciden gelen mesaj yazmasını kabul eder veya reddeder
    private void characteristicWrite(final AdvertiseSlot slot, final BluetoothDevice device,
                                final BluetoothGattCharacteristic characteristic,
                                final boolean longWrite, final int offset,
                                final byte[] value, final boolean responseNeeded,
                                final int requestId) {
        final BleScanner scanner = slot.scanner;
        BleConnection connection = scanner.connections.get(device.getAddress());
        // A write is accepted only from a known client-side connection with notifications enabled,
        // to the write characteristic, as a single non-long write at offset 0 of 7 to 512 bytes.
        // For example, a 6-byte value gets GATT_FAILURE and a 7-byte one is accepted.
        boolean accepted = connection != null && !connection.serverSide
                && connection.notificationsEnabled
                && BleScanner.WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())
                && !longWrite && offset == 0 && value != null
                && value.length > 6
                && value.length <= 512;
        // A false return from sendResponse for a client-side connection removes it, and the data
        // is then not handled. When no response is needed, handling goes ahead directly.
        if (responseNeeded && !scanner.gattServer.sendResponse(device, requestId,
                        accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE,
                        0, null)
                && connection != null && !connection.serverSide
        ) { scanner.removeConnection(connection); return; }
        // Only an accepted write whose response went out, or needed none, reaches handleValue.
        if (accepted) scanner.handleValue(connection, value);
    }

    // Bildirim aboneliğini kurar; en fazla 8 bağlantı kabul edilir
    private void descriptorWrite(final AdvertiseSlot slot, final BluetoothDevice device,
                                  final byte[] value,
                                  final BluetoothGattDescriptor descriptor,
                                  final boolean longWrite, final int offset,
                                  final boolean responseNeeded,
                                  final int requestId) {
        final BleScanner scanner = slot.scanner;
        BleConnection connection = scanner.connections.get(device.getAddress());
        // Arrays.equals is false for a null value, so a null write matches neither flag and is
        // rejected.
        final boolean enableNotification = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        final boolean enableIndication = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // An unknown device is admitted only while fewer than 8 connections exist, so the map
        // holds at most 8 through this path. A known device is accepted only if it is client-side
        // and writes the same mode it subscribed with. For example, subscribed true followed by an
        // indication value gives false ≠ true, so it is rejected.
        final boolean accepted = (connection == null
                ? scanner.connections.size() < 8
                : !connection.serverSide && connection.subscribed == enableNotification)
                && BleScanner.CLIENT_CONFIG_UUID.equals(descriptor.getUuid())
                && !longWrite && offset == 0
                && (enableNotification || enableIndication);
        // The connection is stored before the response is sent, so a failed sendResponse can still
        // find and remove it. The MTU falls back to 20 when none is stored for the address.
        if (accepted && connection == null) {
            connection = new BleConnection(device, false);
            connection.subscribed = enableNotification;
            connection.mtu = scanner.pendingMtus.getOrDefault(device.getAddress(), 20);
            scanner.connections.put(device.getAddress(), connection);
        }
        if (responseNeeded && !scanner.gattServer.sendResponse(device, requestId,
                        accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE,
                        0, null)
                && connection != null && !connection.serverSide) {
            scanner.removeConnection(connection);
            return;
        }
        // Of the rejected writes, only a disable value from an existing client-side connection
        // tears it down; any other rejection leaves the state as it was.
        if (accepted) {
            scanner.handleSubscribe(connection);
        } else if (connection != null && !connection.serverSide && Arrays.equals(value,
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
            scanner.removeConnection(connection);
    }
}
