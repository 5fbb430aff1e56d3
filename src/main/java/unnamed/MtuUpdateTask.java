/*
 * Applies one Bluetooth callback result, chosen by kind, to the scanner shared through the owning
 * AdvertiseSlot. Kind 0 settles a finished notification and moves the send queue on. Any other
 * kind reads status as a negotiated MTU and turns it into a payload size. A client-side connection
 * takes that size at once; otherwise the size waits in a bounded map keyed by device address.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public final class MtuUpdateTask implements Runnable {
    public final int kind;
    public final AdvertiseSlot owner;
    public final BluetoothDevice device;
    public final int status;

    public MtuUpdateTask(AdvertiseSlot owner, BluetoothDevice device, int status, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.device = device;
        this.status = status;
    }

    @Override
    public final void run() {
        BleScanner scanner = this.owner.scanner;
        switch (this.kind) {
            case 0 -> {
                BleConnection connection = scanner.connections.get(this.device.getAddress());
                // Comparing against notifying by identity ignores late or repeated completions for
                // a connection that is no longer the one being sent to, so pumpQueue runs once per
                // notification.
                if (connection != null && scanner.notifying == connection) {
                    scanner.notifying = null;
                    scanner.onNotificationSent(connection, this.status);
                    scanner.pumpQueue();
                }
            }
            default -> {
                BleConnection connection = scanner.connections.get(this.device.getAddress());
                // usable payload is the MTU less the 3-byte ATT header, kept within 20..512
                if (connection != null && !connection.serverSide) {
                    // For example, an MTU of 185 gives 182 and an MTU of 23 gives 20, while
                    // anything above 515 is capped at 512.
                    connection.mtu = Math.max(20, Math.min(512, this.status - 3));
                } else if (scanner.pendingMtus.size() < 16) {
                    scanner.pendingMtus.put(this.device.getAddress(), Math.max(20, Math.min(512, this.status - 3)));
                }
            }
        }
    }
}
