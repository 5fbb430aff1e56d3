/*
 * Holds the mutable state of one BLE link to a remote device. Scanner and GATT handling code read
 * and change the public fields directly. The descriptor-write handler creates these with
 * serverSide false for clients that subscribe to this device's GATT server.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayDeque;
import java.util.UUID;

/** Tek bir BLE cihaz bağlantısının durumunu tutar. */
public final class BleConnection {
    public final BluetoothDevice device;
    public final boolean serverSide;
    /**
     * A random value fixed at construction, so two connections to the same device never share it.
     */
    public final String uuid = UUID.randomUUID().toString();
    public final ArrayDeque<byte[]> pendingWrites = new ArrayDeque<>();
    public final Relay incoming = new Relay(0);
    public final ArrayDeque<Payload> outgoing = new ArrayDeque<>();
    public boolean connected;
    public boolean subscribed;
    public boolean writePending;
    public boolean lengthHeaderReceived;
    public int pendingCount;
    /**
     * The payload size starts at 20 bytes; the descriptor handler overwrites it with the value
     * stored for the device address, if any.
     */
    public int mtu = 20;
    public int timeoutMillis = 10000;
    public boolean notificationsEnabled;
    public boolean indicationsEnabled;
    public boolean busy;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public long connectedAt;
    public BluetoothGatt gatt;
    public Runnable timeoutTask;
    public PeerRecord peerInfo;

    public BleConnection(BluetoothDevice device, boolean serverSide) {
        this.device = device;
        this.serverSide = serverSide;
    }
}
