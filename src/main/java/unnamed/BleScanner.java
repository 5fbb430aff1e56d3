/*
 * Bluetooth LE transport of the direct mesh: it advertises a GATT service, scans for phones that
 * advertise the same service, connects to them as a GATT client, and moves whole messages both ways
 * in fragments. Every platform callback is re-posted onto handler, and callbacks from an older
 * generation are dropped. Routes handed to the listener are device addresses.
 *
 * Fragment layout. Every characteristic write from a client and every characteristic read served to
 * one carries exactly one fragment, built by ApkUpdateChecker.createFragmentPacket(type, payload,
 * offset, mtu) and put back together by handleValue (for a write on the server, for a read on the
 * client). A fragment is a 6-byte header followed by payload[offset .. offset+n), where
 * n = min(payload.length - offset, mtu - 6):
 *   byte 0      message type; send queues TYPE_MESSAGE (1), and fragments of any other type are dropped
 *   bytes 1..4  total payload length of the whole message, big-endian int, the same in every fragment
 *   byte 5      flags: 0x01 = first fragment (offset == 0), 0x02 = last fragment
 *               (offset + n == payload.length); a one-fragment message has 0x03; other bits are 0
 * A first fragment starts a new message (dropping any unfinished one; a total above MAX_MESSAGE or
 * below the fragment's own payload drops the message). A fragment without 0x01 is appended to the
 * message in progress; when none is in progress, or its total differs, or it would run past the
 * total, it is dropped together with the unfinished message. The message is delivered once all of
 * its bytes have arrived. An empty read (zero bytes) means the server has nothing more queued.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BleScanner {
    public static final UUID SERVICE_UUID = UUID.fromString("222921c8-e1d4-4262-b2d4-980c1d068368");
    /** The standard client characteristic configuration descriptor. */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Server "out" characteristic: read, notify and indicate; a notification of {1} means data waits. */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("57823937-a4c1-4f74-90bb-6a9b1d9e6127");
    /** Server "in" characteristic: clients write their fragments here. */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("cdf951ba-783b-47c1-93f8-412036d52fa1");
    /** As a client, the notifications to follow and the fragments to read come from the server's out characteristic. */
    public static final UUID NOTIFY_CHARACTERISTIC = CHARACTERISTIC_UUID, READ_CHARACTERISTIC = CHARACTERISTIC_UUID;
    public static final int TYPE_MESSAGE = 1;
    /** DirectMeshSession drops anything longer, so a longer announced message is not buffered. */
    public static final int MAX_MESSAGE = 32768;
    /** The byte a server notifies to say that a client has fragments to read. */
    public static final byte[] DATA_WAITING = {1};
    // EntryCleanupTask modes
    static final int STALLED = 0, NOT_SUBSCRIBED = 1, POLL = 3;

    public final Context context;
    public final MessageListener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ParcelUuid serviceUuid;
    /** Advertised as service data; a scan result must carry the same bytes. */
    public byte[] serviceData = {TYPE_MESSAGE};
    public int generation, retryCount;
    public boolean running, scanPaused, advertising, advertiseRequested, scanUnsupported;
    public Runnable bluetoothOffPending;
    public BluetoothStateReceiver receiver;
    public BluetoothLeAdvertiser advertiser;
    public BluetoothLeScanner leScanner;
    public BleAdvertiseCallback advertiseCallback;
    public BleScanCallback scanCallback;
    public BluetoothGattServer gattServer;
    public BluetoothGattCharacteristic outCharacteristic;
    /** Both roles, keyed by device address: serverSide is true where this phone is the GATT client. */
    public final HashMap<String, BleConnection> connections = new HashMap<>();
    /** Addresses with a client connection attempt in flight; one attempt runs at a time. */
    public final Set<String> pendingAddresses = new HashSet<>();
    /** Payload sizes negotiated by clients before they subscribe, keyed by address. */
    public final HashMap<String, Integer> pendingMtus = new HashMap<>();
    /** The server-role connection whose notification is being sent. */
    public BleConnection notifying;

    public BleScanner(Context context, UUID service, MessageListener listener) {
        this.context = context;
        this.listener = listener;
        this.serviceUuid = new ParcelUuid(service);
    }

    /**
     * Opens the GATT server for a new generation; advertising starts once the service is added and
     * scanning once advertising runs. With the radio already up only scanning is resumed. While
     * Bluetooth is off nothing starts, and the state receiver calls this again when it turns on.
     */
    public void start() {
        running = true;
        if (receiver == null) {
            receiver = new BluetoothStateReceiver(this);
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        if (gattServer != null) {
            if (advertising) onAdvertisingStarted();
            return;
        }
        generation++;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onInfo("Bluetooth kapalı; açıldığında otomatik devam edilecek.");
            return;
        }
        try {
            leScanner = adapter.getBluetoothLeScanner();
            advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                fail("Bluetooth reklamı başlayamadı (5).", false);
                return;
            }
            gattServer = manager.openGattServer(context, new AdvertiseSlot(this, generation));
            if (gattServer == null) {
                fail("GATT hizmeti açılamadı.", true);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(serviceUuid.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            outCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            outCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(outCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            // onServiceAdded goes on with AdvertiseTask
            if (!gattServer.addService(service)) fail("GATT hizmeti açılamadı.", true);
        } catch (SecurityException e) {
            fail("Bluetooth izinleri veya tarama durumu değişti.", false);
        } catch (IllegalStateException e) {
            fail("Bluetooth izinleri veya tarama durumu değişti.", true);
        }
    }

    public void stop() {
        running = false;
        stopRadio();
        if (receiver != null) context.unregisterReceiver(receiver);
        receiver = null;
        handler.removeCallbacksAndMessages(null);
        pendingMtus.clear();
    }

    /**
     * Stops scanning and advertising, closes every connection and the GATT server, and moves to a
     * new generation so callbacks still queued for the old one are dropped.
     */
    public void stopRadio() {
        generation++;
        pauseScanningOnly();
        if (advertiser != null && advertiseCallback != null) {
            try {
                advertiser.stopAdvertising(advertiseCallback);
            } catch (IllegalStateException adapterOff) {
            }
        }
        for (BleConnection c : new ArrayList<>(connections.values())) closeConnection(c);
        if (gattServer != null) gattServer.close();
        gattServer = null;
        outCharacteristic = null;
        advertiser = null;
        advertiseCallback = null;
        leScanner = null;
        advertising = advertiseRequested = scanPaused = false;
        notifying = null;
        pendingAddresses.clear();
    }

    /** Stops scanning and holds it until advertising is confirmed. */
    public void pauseAll() {
        pauseScanningOnly();
        scanPaused = true;
    }

    public void pauseScanningOnly() {
        if (scanCallback == null) return;
        try {
            if (leScanner != null) leScanner.stopScan(scanCallback);
        } catch (IllegalStateException adapterOff) {
        }
        scanCallback = null;
    }

    /** Starts scanning for the service data this phone advertises, unless scanning is unsupported. */
    public void onAdvertisingStarted() {
        scanPaused = false;
        if (scanUnsupported || scanCallback != null || leScanner == null) return;
        scanCallback = new BleScanCallback(this, generation);
        try {
            leScanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceData(serviceUuid, serviceData).build()),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(), scanCallback);
        } catch (SecurityException e) {
            fail("Bluetooth izinleri veya tarama durumu değişti.", false);
        } catch (IllegalStateException e) {
            fail("Bluetooth izinleri veya tarama durumu değişti.", true);
        }
    }

    /** Reports msgTr, stops the radio and, when retryable, restarts it after a growing delay. */
    public void fail(String msgTr, boolean retryable) {
        listener.onInfo(msgTr);
        stopRadio();
        if (retryable && running) handler.postDelayed(new BluetoothTask(this, 2), UpdateUtils.backoffDelay(retryCount++));
    }

    /**
     * A failed scan leaves advertising and the links up, so peers can still connect here. A
     * retryable failure resumes scanning later, after the longest delay when scans were started too
     * often.
     */
    public void failScan(String msgTr, boolean retryable, boolean tooFrequent) {
        listener.onInfo(msgTr);
        pauseScanningOnly();
        if (retryable && running) handler.postDelayed(new BluetoothTask(this, 2), UpdateUtils.backoffDelay(tooFrequent ? 5 : retryCount++));
    }

    /** Texts that the Bluetooth code reports in Turkish only, with their English forms. */
    static final String[][] ERRORS = {
            {"Bluetooth reklamı başlayamadı (", "Bluetooth advertising couldn't start ("},
            {"Bluetooth taraması başlayamadı (", "Bluetooth scanning couldn't start ("},
            {"Bluetooth izinleri veya tarama durumu değişti.", "Bluetooth permissions or the scanning state changed."},
            {"GATT hizmeti açılamadı.", "Couldn't open the GATT service."},
            {"Bluetooth bağlantısı kesildi.", "The Bluetooth connection was lost."},
            {"Bluetooth kapalı; açıldığında otomatik devam edilecek.", "Bluetooth is off; it will resume automatically when it's turned on."}};

    /** Gives a Bluetooth text in the current language; any other text is returned as it is. */
    public static String describeError(String lastError) {
        for (String[] known : ERRORS) {
            if (lastError.startsWith(known[0])) {
                return AuthUtil.localize(lastError, known[1] + lastError.substring(known[0].length()));
            }
        }
        return lastError;
    }

    /**
     * A result with this app's service data reports its RSSI; an unknown device is then connected
     * as a client, unless another attempt is in flight or 8 connections exist.
     */
    void onScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || !Arrays.equals(record.getServiceData(serviceUuid), serviceData)) return;
        BluetoothDevice device = result.getDevice();
        String address = device.getAddress();
        long now = System.currentTimeMillis();
        listener.onSignal(address, result.getRssi());
        BleConnection c = connections.get(address);
        if (c != null) {
            if (c.peerInfo != null) c.peerInfo.lastSeenAt = now;
            return;
        }
        if (!pendingAddresses.isEmpty() || connections.size() >= 8) return;
        c = new BleConnection(device, true);
        c.peerInfo = new PeerRecord(address);
        c.peerInfo.firstSeenAt = c.peerInfo.lastSeenAt = c.peerInfo.lastAttemptAt = now;
        connections.put(address, c);
        pendingAddresses.add(address);
        c.gatt = device.connectGatt(context, false, new GattCallbackRelay(generation, c, this), BluetoothDevice.TRANSPORT_LE);
        if (c.gatt == null) closeConnection(c);
        else schedule(c, NOT_SUBSCRIBED);
    }

    /** Client role: turns on notifications (indications if the server has no notify) by writing the CCCD. */
    public void subscribeAll(BluetoothGatt gatt, BleConnection c) {
        if (c.writePending) return;
        BluetoothGattCharacteristic ch = c.notifyCharacteristic;
        BluetoothGattDescriptor cccd = ch.getDescriptor(CLIENT_CONFIG_UUID);
        boolean notify = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        if (cccd == null || !gatt.setCharacteristicNotification(ch, true)
                || gatt.writeDescriptor(cccd, notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
            closeConnection(c);
            return;
        }
        c.writePending = true;
    }

    /** Marks a link ready in either role and tells the listener. */
    void linkReady(BleConnection c) {
        if (c.connected) return;
        c.connected = true;
        c.connectedAt = System.currentTimeMillis();
        if (c.peerInfo != null) c.peerInfo.active = true;
        pendingAddresses.remove(c.device.getAddress());
        listener.onLinkReady(c.device.getAddress());
    }

    /** Server role: a client has written the CCCD, so it may now write messages and be notified. */
    public void handleSubscribe(BleConnection c) {
        c.notificationsEnabled = true;
        c.indicationsEnabled = !c.subscribed;
        linkReady(c);
    }

    /**
     * Reassembles one fragment (layout at the top of this file), written by a client or read from a
     * server, and hands a complete message to the listener.
     */
    public void handleValue(BleConnection c, byte[] fragment) {
        if (fragment.length < 7 || fragment[0] != TYPE_MESSAGE) return;
        ByteChunk chunk = (ByteChunk) c.incoming.first;
        int total = ByteBuffer.wrap(fragment, 1, 4).getInt();
        int n = fragment.length - 6;
        if ((fragment[5] & 1) != 0) {
            c.lengthHeaderReceived = total >= n && total <= MAX_MESSAGE;
            chunk.bytes = c.lengthHeaderReceived ? new byte[total] : null;
            chunk.count = total;
            chunk.index = 0;
            chunk.timestamp = System.currentTimeMillis();
        } else if (c.lengthHeaderReceived && (total != chunk.count || n > total - chunk.index)) {
            c.lengthHeaderReceived = false;
            chunk.bytes = null;
        }
        if (!c.lengthHeaderReceived) {
            c.pendingCount = 0;
            return;
        }
        System.arraycopy(fragment, 6, chunk.bytes, chunk.index, n);
        chunk.index += n;
        c.pendingCount = chunk.count - chunk.index;
        if (c.pendingCount > 0) {
            schedule(c, STALLED);
            return;
        }
        byte[] message = chunk.bytes;
        chunk.bytes = null;
        c.lengthHeaderReceived = false;
        listener.onBytes(c.device.getAddress(), message);
    }

    /**
     * Client role, one GATT request at a time: the next fragment of the head outgoing message is
     * written; otherwise, while the server has data (busy), the next fragment is read. An idle link
     * polls later.
     */
    public void sendNext(BleConnection c) {
        if (!isCurrent(c) || c.writePending || !c.subscribed) return;
        Payload head = c.outgoing.peek();
        if (head != null) {
            byte[] fragment = ApkUpdateChecker.createFragmentPacket(head.type, head.bytes, head.count, c.mtu);
            if (GattHelper.writeCharacteristic(c.gatt, c.writeCharacteristic, fragment) != BluetoothStatusCodes.SUCCESS) {
                closeConnection(c);
                return;
            }
            head.count += fragment.length - 6;
            if (head.count == head.bytes.length) c.outgoing.remove();
        } else if (c.busy) {
            if (!c.gatt.readCharacteristic(c.notifyCharacteristic)) {
                closeConnection(c);
                return;
            }
        } else {
            schedule(c, POLL);
            return;
        }
        c.writePending = true;
    }

    /**
     * Queues a message for a ready link: a client writes it, a server notifies the client to read
     * it. False when there is no ready link to that address.
     */
    public boolean send(String address, byte[] packet) {
        BleConnection c = connections.get(address);
        if (c == null || !c.connected || packet.length == 0 || packet.length > MAX_MESSAGE) return false;
        c.outgoing.add(new Payload(TYPE_MESSAGE, packet));
        try {
            if (c.serverSide) {
                sendNext(c);
            } else {
                c.busy = true;
                pumpQueue();
            }
        } catch (SecurityException | IllegalStateException e) {
            closeConnection(c);
        }
        return isCurrent(c);
    }

    /** Server role: notifies the next client that has data waiting, one notification at a time. */
    public void pumpQueue() {
        while (notifying == null && gattServer != null) {
            BleConnection next = null;
            for (BleConnection c : connections.values()) {
                if (!c.serverSide && c.busy && c.notificationsEnabled) {
                    next = c;
                    break;
                }
            }
            if (next == null) return;
            next.busy = false;
            notifying = next;
            if (next.subscribed) {
                GattHelper.notifyCharacteristic(gattServer, next.device, outCharacteristic, DATA_WAITING);
            } else if (GattHelper.notifyIndication(gattServer, next.device, outCharacteristic, DATA_WAITING)
                    != BluetoothStatusCodes.SUCCESS) {
                closeConnection(next);
            }
        }
    }

    /** An indication the client didn't confirm, or a failed notification, ends the link. */
    public void onNotificationSent(BleConnection c, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) closeConnection(c);
    }

    public boolean isCurrent(BleConnection c) {
        return connections.get(c.device.getAddress()) == c;
    }

    /** Still current with no GATT request in flight and no data waiting. */
    public boolean isIdle(BleConnection c) {
        return isCurrent(c) && !c.busy && !c.writePending;
    }

    /** A poll found the link idle: ask the server again for data, waiting longer each time up to a minute. */
    public void requeue(BleConnection c) {
        c.timeoutMillis = Math.min(c.timeoutMillis * 2, 60000);
        sendNext(c);
    }

    /** Arms the one timer of a connection, replacing the one before. */
    void schedule(BleConnection c, int mode) {
        if (c.timeoutTask != null) handler.removeCallbacks(c.timeoutTask);
        c.timeoutTask = new EntryCleanupTask(mode, c, this);
        handler.postDelayed(c.timeoutTask, c.timeoutMillis);
    }

    /** Forgets a connection without touching the radio link; a ready link is reported lost. */
    public void removeConnection(BleConnection c) {
        if (c.timeoutTask != null) handler.removeCallbacks(c.timeoutTask);
        if (!isCurrent(c)) return;
        String address = c.device.getAddress();
        connections.remove(address);
        pendingAddresses.remove(address);
        pendingMtus.remove(address);
        if (c.connected) listener.onLinkLost(address);
        if (notifying == c) {
            notifying = null;
            pumpQueue();
        }
    }

    /** Forgets a connection and closes its link: the client GATT, or the server's link to that client. */
    public void closeConnection(BleConnection c) {
        boolean current = isCurrent(c);
        removeConnection(c);
        if (c.gatt != null) {
            c.gatt.disconnect();
            c.gatt.close();
            c.gatt = null;
        } else if (current && gattServer != null) {
            gattServer.cancelConnection(c.device);
        }
    }

    /** Addresses with a ready link. */
    public Set<String> peers() {
        Set<String> ready = new HashSet<>();
        for (BleConnection c : connections.values()) if (c.connected) ready.add(c.device.getAddress());
        return ready;
    }

    /** Addresses of every device in range with a connection, ready or being set up. */
    public Collection<String> activePeers() {
        return new ArrayList<>(connections.keySet());
    }
}
