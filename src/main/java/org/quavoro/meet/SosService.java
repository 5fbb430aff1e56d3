/*
 * Foreground service behind the SOS screen. A "sos.send" start raises our own alert: the desk
 * report goes to the server through SosTimerController, and the signed local alert goes to the
 * phones linked over Bluetooth through SessionManager and a BleScanner of its own. A "sos.join"
 * start joins the emergency network, where alerts heard from nearby phones are taken in, answered,
 * sounded and, with forwarding on, passed on. While our own alert runs, a PeriodicTask tick every
 * second advances it; the tick stops when the alert is done. An idle check (ServiceTask kind 3)
 * ends the service once nothing is left to do. Everything runs on the main looper.
 */
package org.quavoro.meet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.quavoro.common.sos.SosHost;

import unnamed.AuthUtil;
import unnamed.BleScanner;
import unnamed.CoarseLocation;
import unnamed.EmergencyType;
import unnamed.EventStatus;
import unnamed.HandshakeState;
import unnamed.MessageListener;
import unnamed.NamedBytes;
import unnamed.NearbyTracker;
import unnamed.PacketDraft;
import unnamed.PeerSession;
import unnamed.PeriodicTask;
import unnamed.Relay;
import unnamed.RelayCrypto;
import unnamed.ServiceTask;
import unnamed.SessionManager;
import unnamed.SosBinder;
import unnamed.SosTimerController;
import unnamed.TrackedPeer;
import unnamed.UpdateUtils;

public final class SosService extends Service implements MessageListener {
    /** Service UUID of the emergency network; it keeps SOS links apart from meet's own. */
    public static final UUID MESH_UUID = UUID.fromString("5435560e-952c-4763-acee-23ef34c8580a");

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Own alert and the alerts heard from others. */
    public final SessionManager manager = new SessionManager(0L);
    /** Report to the emergency desk; built in onCreate, once the context is attached. */
    public SosTimerController deskReport;
    public SharedPreferences prefs;
    /** Null while the radio is off. */
    public BleScanner scanner;
    /** Sounds for alerts heard from others; null until the first one, or when the phone has none. */
    public Ringtone alarm;
    /** The alert request of the last "sos.send" (type, location, time); null when none is running. */
    public PacketDraft alert;
    /** Replies that could not be handed to their link yet, by event id, with the address as name. */
    public final LinkedHashMap<UUID, NamedBytes> waiting = new LinkedHashMap<>();
    /** Last outcome, shown by the SOS screen and in the notification. */
    public String statusMessage = "";

    public final PeriodicTask tick = new PeriodicTask(this, 4);
    public final ServiceTask idleCheck = new ServiceTask(this, 3);
    /** True between startForeground and leaving the foreground. */
    public boolean started;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(UpdateUtils.localizedContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deskReport = new SosTimerController(this);
        prefs = getSharedPreferences("sos", MODE_PRIVATE);
        SosHost.companionService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SosBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Every start must enter the foreground, so this comes first whatever the action.
        try {
            NotificationManager notifications = getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(new NotificationChannel("sos-alert",
                    AuthUtil.localize("Acil durum uyarısı", "Emergency alert"), NotificationManager.IMPORTANCE_LOW));
            startForeground(313, buildNotice(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            started = true;
        } catch (RuntimeException e) {
            statusMessage = AuthUtil.localize("Yerel uyarı başlatılamadı.", "The local alert could not start.");
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent == null ? null : intent.getAction();
        if ("sos.send".equals(action)) {
            long now = System.currentTimeMillis();
            EmergencyType type = EmergencyType.values()[intent.getIntExtra("category", 0)];
            alert = new PacketDraft(UUID.randomUUID(), type, readLocation(intent, "lat", "lon"), now, null);
            // The desk report needs a location; without one SosTimerController stays idle.
            deskReport.start(now, type, readLocation(intent, "deskLat", "deskLon"));
            beginAttempt();
        } else if ("sos.join".equals(action)) {
            manager.setActive(true);
            startRadio();
            statusMessage = AuthUtil.localize("Acil ağa katıldınız. Yakındaki uyarılar burada görünür.",
                    "You joined the emergency network. Alerts from nearby phones appear here.");
            flush();
        } else {
            scheduleIdleCheck();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) scanner.stop();
        scanner = null;
        silenceAlarm();
        deskReport.stop();
        if (SosHost.companionService == this) SosHost.companionService = null;
        super.onDestroy();
    }

    /** BLE is present and on, and the phone can advertise. */
    public static boolean canUseMesh(Context ctx) {
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false;
        BluetoothManager bluetooth = ctx.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
        return adapter != null && adapter.isEnabled() && adapter.isMultipleAdvertisementSupported();
    }

    /** The three Nearby devices permissions the emergency network needs are all granted. */
    public static boolean hasMeshPermissions(Context ctx) {
        for (String permission : new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}) {
            if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Our own alert is open, the phone is in the network, or the desk report is running or being withdrawn (5). */
    public static boolean isActive(SosService service) {
        return service.manager.current != null || service.manager.active || service.deskReport.isActive() || service.deskReport.state == 5;
    }

    /** The Bluetooth radio of the service is running. */
    public static boolean isRelaying(SosService service) {
        return service.scanner != null && service.scanner.running;
    }

    /**
     * Starts our own session from the alert request if none is open and schedules the next tick.
     * A request gets one session: once it has run, the ticks only wait for the desk report to end.
     */
    public void beginAttempt() {
        if (alert != null && manager.current == null && manager.startTime < alert.createdAt) startOwnSession();
        flush();
    }

    /**
     * The tick found our session or the network running. With our session open there is nothing
     * to do; once it has run and only the network keeps the service up, the request is complete
     * and the tick loop ends; a start that was refused is tried again.
     */
    public void endAttempt() {
        if (alert == null || manager.current != null) return;
        if (manager.startTime >= alert.createdAt) alert = null;
        else startOwnSession();
    }

    /**
     * Hands our own alert to every linked phone that has not had it, passes heard alerts on while
     * forwarding is on (never back to a phone that already has them), and retries waiting replies.
     */
    public void sendPending(long nowMs) {
        BleScanner scanner = this.scanner;
        if (scanner == null) return;
        NearbyTracker tracker = manager.tracker;
        PeerSession own = manager.current == null ? null : tracker.current;
        for (TrackedPeer peer : new ArrayList<>(tracker.tracked.values())) {
            if (own != null && own.header != null && peer.timestamp < 0 && scanner.send(peer.address, own.header)) {
                peer.timestamp = nowMs;
            }
            if (!tracker.active || !manager.active) continue;
            for (PeerSession heard : tracker.byKey.values()) {
                if (heard.header == null || peer.address.equals(heard.peerId)
                        || heard.incomingByKey.containsKey(peer.address) || heard.outgoingByKey.containsKey(peer.address)) continue;
                if (scanner.send(peer.address, heard.header)) heard.outgoingByKey.put(peer.address, nowMs);
            }
        }
        for (UUID id : new ArrayList<>(waiting.keySet())) resend(id);
    }

    /** Shows the latest status in the notification and, while an alert runs, schedules the next tick. */
    public void flush() {
        if (started) getSystemService(NotificationManager.class).notify(313, buildNotice());
        handler.removeCallbacks(tick);
        if (alert != null) handler.postDelayed(tick, 1000);
    }

    /**
     * Tries a waiting reply again while its event is still known, keeping it when the link refuses
     * it; a reply whose event is gone is given up.
     */
    public void resend(UUID id) {
        NamedBytes pending = waiting.remove(id);
        if (pending == null || !manager.sessions.containsKey(id)) return;
        if (scanner == null || !scanner.send(pending.name, pending.data)) waiting.put(id, pending);
    }

    /**
     * Cancels our own alert: the close header goes to the linked phones, the desk report is
     * withdrawn and, unless the phone stays in the network, the service ends once the withdrawal
     * has had time to go out.
     */
    public void cancelAlert() {
        byte[] close = manager.closeSession();
        if (close != null && scanner != null) {
            for (String address : new ArrayList<>(manager.tracker.tracked.keySet())) scanner.send(address, close);
        }
        deskReport.withdraw();
        alert = null;
        statusMessage = AuthUtil.localize("Uyarınız iptal edildi.", "Your alert was canceled.");
        flush();
        scheduleIdleCheck();
    }

    /** Leaves the emergency network; forwarding goes off with it. */
    public void leaveMesh() {
        manager.setActive(false);
        waiting.clear();
        silenceAlarm();
        if (manager.current == null) stopRadio();
        statusMessage = AuthUtil.localize("Acil ağdan ayrıldınız.", "You left the emergency network.");
        flush();
        scheduleIdleCheck();
    }

    public void setForwarding(boolean enabled) {
        manager.tracker.setEnabled(enabled);
        statusMessage = enabled
                ? AuthUtil.localize("Uyarı aktarımı açık.", "Alert forwarding is on.")
                : AuthUtil.localize("Uyarı aktarımı kapalı.", "Alert forwarding is off.");
        if (enabled) sendPending(System.currentTimeMillis());
        flush();
    }

    /** Idle shutdown: ends the service unless our own alert or the network still needs it. */
    public void shutDown() {
        if (manager.current != null || manager.active) return;
        resetAlert();
        stopWatch();
        silenceAlarm();
        stopSelf();
    }

    /** Drops the alert request, which also ends the tick loop. */
    public void resetAlert() {
        alert = null;
        handler.removeCallbacks(tick);
    }

    /** Stops the pending checks and the radio, and leaves the foreground. */
    public void stopWatch() {
        handler.removeCallbacksAndMessages(null);
        stopRadio();
        if (started) stopForeground(STOP_FOREGROUND_REMOVE);
        started = false;
    }

    /** Silences the alarm. */
    public void silenceAlarm() {
        if (alarm != null) alarm.stop();
    }

    // Link callbacks from the BleScanner, on its handler.

    @Override
    public void onInfo(String message) {
        statusMessage = BleScanner.describeError(message);
        flush();
    }

    @Override
    public void onLinkReady(String address) {
        manager.tracker.tracked.putIfAbsent(address, new TrackedPeer(address));
        sendPending(System.currentTimeMillis());
    }

    @Override
    public void onLinkLost(String address) {
        manager.tracker.tracked.remove(address);
    }

    /**
     * One complete packet from a linked phone: a signed request (v2 type 3), a signed reply (v2
     * type 4), a plain reply (v1 kind 4 plus a status byte) or a close (v1 kind 5). Anything
     * malformed is dropped.
     */
    @Override
    public void onBytes(String address, byte[] packet) {
        long now = System.currentTimeMillis();
        manager.prune(now);
        try {
            if (packet.length < 18) return;
            ByteBuffer data = ByteBuffer.wrap(packet);
            UUID id = new UUID(data.getLong(2), data.getLong(10));
            if (packet[0] == 2 && packet[1] == 3) onRequest(address, packet, id, now);
            else if (packet[0] == 2 && packet[1] == 4) onReply(packet, id);
            else if (packet[0] == 1 && packet[1] == 4 && packet.length == 19) onPlainReply(address, id, packet[18] & 0xff);
            else if (packet[0] == 1 && packet[1] == 5 && packet.length == 18) onClose(address, packet, id);
        } catch (GeneralSecurityException | RuntimeException ignored) {
        }
    }

    /**
     * Takes in an alert heard from a nearby phone while in the network: answers RECEIVED (signed
     * when forwarding, so the reply can travel back through us), remembers its id so a restart does
     * not sound it again, sounds the alarm and passes it on.
     */
    private void onRequest(String address, byte[] packet, UUID id, long now) throws GeneralSecurityException {
        if (!manager.active) return;
        NearbyTracker tracker = manager.tracker;
        PeerSession known = tracker.byKey.get(id);
        if (known != null) {
            known.incomingByKey.put(address, now);
            return;
        }
        if (prefs.getLong("seen." + id, 0L) > now) return;
        HandshakeState request = RelayCrypto.parseRequest(packet, now);
        if (request == null || !request.sessionId.equals(id)) return;
        // A chain of 2 comes straight from the sender; a shorter one has been passed on.
        boolean relayed = request.counter < 2;
        if (!manager.canAccept(id) || !manager.canQueue(address, relayed)) return;
        PacketDraft draft = new PacketDraft(id, request.category, request.location, request.timestamp, address);
        manager.remember(draft, now, relayed);
        prefs.edit().putLong("seen." + id, request.timestamp + 125000L).apply();
        byte[] reply;
        if (tracker.active) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            PeerSession heard = new PeerSession(request, pair, address);
            heard.incomingByKey.put(address, now);
            tracker.byKey.put(id, heard);
            reply = heard.sharedSecret;
        } else {
            reply = SessionManager.buildHeader(4, id, 1).put((byte) EventStatus.RECEIVED.ordinal()).array();
        }
        if (scanner == null || !scanner.send(address, reply)) waiting.put(id, new NamedBytes(address, reply));
        statusMessage = AuthUtil.localize("Yakında acil durum uyarısı: ", "Emergency alert nearby: ") + request.category;
        soundAlarm();
        sendPending(now);
        flush();
    }

    /** A signed reply: counted when it answers our own alert, passed back toward the sender when we relayed the alert. */
    private void onReply(byte[] packet, UUID id) throws GeneralSecurityException {
        NearbyTracker tracker = manager.tracker;
        if (manager.current != null && id.equals(manager.current.id) && tracker.current != null) {
            Relay reply = RelayCrypto.parseAck(tracker.current.session, packet);
            if (reply != null) record((String) reply.first, (EventStatus) reply.second);
            return;
        }
        PeerSession heard = tracker.byKey.get(id);
        if (heard == null || !tracker.active) return;
        Relay reply = RelayCrypto.parseAck(heard.session, packet);
        if (reply == null || !heard.seenIds.add(reply.first + "." + ((EventStatus) reply.second).ordinal())) return;
        if (scanner == null || !scanner.send(heard.peerId, packet)) waiting.put(id, new NamedBytes(heard.peerId, packet));
    }

    /** A plain reply counts only for our own alert, from the phone it came over. */
    private void onPlainReply(String address, UUID id, int status) {
        if (manager.current == null || !id.equals(manager.current.id) || status >= EventStatus.values().length) return;
        record("peer." + address, EventStatus.values()[status]);
    }

    /**
     * A close is taken only from the phone the alert came from, and is passed on to the phones we
     * handed it to, for whom we are that phone.
     */
    private void onClose(String address, byte[] packet, UUID id) {
        PacketDraft draft = (PacketDraft) manager.sessions.get(id);
        if (draft == null || !address.equals(draft.peer)) return;
        manager.sessions.remove(id);
        waiting.remove(id);
        PeerSession heard = manager.tracker.byKey.remove(id);
        if (heard != null && scanner != null) {
            for (String next : heard.outgoingByKey.keySet()) scanner.send(next, packet);
        }
        if (manager.sessions.isEmpty()) silenceAlarm();
        statusMessage = AuthUtil.localize("Yakındaki bir uyarı iptal edildi.", "A nearby alert was canceled.");
        flush();
    }

    /** Keeps each responder's strongest reply to our alert and sums them up in the status. */
    private void record(String responder, EventStatus status) {
        EventStatus before = (EventStatus) manager.acked.get(responder);
        if (before == null || status.ordinal() > before.ordinal()) manager.acked.put(responder, status);
        int seen = 0, calling = 0;
        for (Object value : manager.acked.values()) {
            if (((EventStatus) value).ordinal() >= EventStatus.SEEN.ordinal()) seen++;
            if (value == EventStatus.CALLING) calling++;
        }
        statusMessage = String.format(AuthUtil.localize(
                "Uyarınız %d telefona ulaştı; %d kişi gördü, %d kişi 112'yi arıyor.",
                "Your alert reached %d phones; %d people saw it and %d are calling 112."),
                manager.acked.size(), seen, calling);
        flush();
    }

    private void soundAlarm() {
        if (alarm == null) {
            alarm = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (alarm == null) return;
            alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        }
        if (!alarm.isPlaying()) alarm.play();
    }

    /**
     * A new session can start only three minutes after the last one (SessionManager's rule), so a
     * refused start is tried again on later ticks.
     */
    private void startOwnSession() {
        long now = System.currentTimeMillis();
        if (manager.startSession(alert.category, alert.location, now, false) != null) {
            for (TrackedPeer peer : manager.tracker.tracked.values()) peer.timestamp = -1L;
            startRadio();
            statusMessage = AuthUtil.localize("Yerel uyarı yakındaki telefonlara gönderiliyor.",
                    "Your alert is being sent to nearby phones.");
            sendPending(now);
        } else {
            statusMessage = AuthUtil.localize("Yerel uyarı şu an başlatılamadı. Önceki uyarıdan üç dakika sonra yeniden denenebilir.",
                    "The local alert could not start now. It can start again three minutes after the previous one.");
        }
    }

    private void startRadio() {
        if (scanner != null) return;
        try {
            scanner = new BleScanner(this, MESH_UUID, this);
            scanner.start();
        } catch (RuntimeException e) {
            scanner = null;
            statusMessage = AuthUtil.localize("Bluetooth başlatılamadı.", "Bluetooth could not start.");
        }
    }

    private void stopRadio() {
        if (scanner != null) scanner.stop();
        scanner = null;
        manager.tracker.tracked.clear();
    }

    /** The idle check runs after 15 s, time enough for a desk withdrawal to go out. */
    private void scheduleIdleCheck() {
        handler.removeCallbacks(idleCheck);
        handler.postDelayed(idleCheck, 15000);
    }

    private static CoarseLocation readLocation(Intent intent, String lat, String lon) {
        if (!intent.hasExtra(lat) || !intent.hasExtra(lon)) return null;
        try {
            return new CoarseLocation(intent.getShortExtra(lat, (short) 0), intent.getShortExtra(lon, (short) 0));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Notification buildNotice() {
        PendingIntent open = PendingIntent.getActivity(this, 13,
                SosHost.buildComponentIntent(this, "SosActivity"), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "sos-alert")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(AuthUtil.localize("Acil durum uyarısı açık", "Emergency alert is on"))
                .setContentText(statusMessage)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(open)
                .build();
    }
}
