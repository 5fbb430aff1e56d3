/*
 * Bluetooth meeting through the app's own classes under Robolectric's Bluetooth shadows: linking
 * the phone, visibility, and a second phone in this JVM (its own preferences, so its own account)
 * that says hello and chats with the app over an in-memory radio: packets wait in each
 * BleScanner's connection queue and the test carries them, fragment by fragment, to the other
 * phone's BleScanner.handleValue, as the GATT link would. Then the rules those rest on: fragment
 * reassembly, replayed circuit packets and lost links.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import unnamed.AdvertiseSlot;
import unnamed.ApkUpdateChecker;
import unnamed.BleConnection;
import unnamed.BleScanner;
import unnamed.Message;
import unnamed.MessageListener;
import unnamed.MeetSession;
import unnamed.MeshRouter;
import unnamed.Payload;
import unnamed.RelayProbeSession;
import unnamed.TopicUtils;
import unnamed.UpdateUtils;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** Each test is a new process: no app session of another test is left. */
    @Before
    @After
    public void newProcess() {
        MeetSession.instance = null;
    }

    /** Another phone: its own preferences, hence its own account, lease and chat history. */
    static final class OtherPhone extends ContextWrapper {
        final String prefix;
        OtherPhone(Context base, String prefix) { super(base); this.prefix = prefix; }
        @Override public Context getApplicationContext() { return this; }
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return getBaseContext().getSharedPreferences(prefix + name, mode);
        }
    }

    /** Signs in with a direct account, links this phone for Bluetooth and names its profile. */
    private static MeetSession linked(ContextWrapper phone, String email, String nick, boolean app) throws Exception {
        String sub = AppDriver.signIn(phone, email, "direct");
        MeetSession session = app ? MeetSession.get(phone) : new MeetSession(phone, sub);
        AppDriver.link(session);
        session.putPref("nick", nick);
        return session;
    }

    private static BleScanner radioUp(MeetSession session) {
        BleScanner scanner = session.discovery;
        // The Bluetooth stack confirms the GATT service, as it does on a phone.
        AdvertiseSlot slot = (AdvertiseSlot) shadowOf(scanner.gattServer).getGattServerCallback();
        slot.onServiceAdded(0, scanner.gattServer.getServices().get(0));
        idle();
        return scanner;
    }

    @Test
    public void linkThisPhoneForBluetooth() throws Exception {
        AppDriver.signIn(context, "link@example.org", "direct");
        AppDriver app = AppDriver.start();
        app.press("Link phone");
        app.press("Link this installation");
        MainActivity home = (MainActivity) app.current;
        home.worker.submit(() -> { }).get();
        app.settle();
        // The enrollment reached the stub; the refresh after it stops at the server-key pin.
        assertTrue(app.screen(), app.screen().contains("(toast) Could not verify the account server's key."));
        assertFalse(home.store.isDirectReady());
        AppDriver.refreshLease(context);
        assertTrue(home.store.isDirectReady());
        home.showHome();
        assertTrue(app.screen(), app.screen().contains("Visibility · Off\n[Be visible for 15 minutes]\n[Always visible]"));
    }

    @Test
    public void visibilityStartsAndStopsTheRadio() throws Exception {
        MeetSession me = linked(context, "seen@example.org", "Ada", true);
        AppDriver app = AppDriver.start();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner scans = shadowOf(adapter.getBluetoothLeScanner());

        app.press("Be visible for 15 minutes");
        BleScanner scanner = radioUp(me);
        assertTrue(app.screen(), app.screen().contains("Visibility · 15 minutes"));
        long left = me.getUntil() - System.currentTimeMillis();
        assertTrue(left > 890_000 && left <= 900_000);
        assertTrue(scanner.advertising);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(scans.getScanCallbacks().contains(scanner.scanCallback));

        app.press("Hide my profile");
        assertNull(me.discovery);
        assertTrue(scans.getScanCallbacks().isEmpty());
        assertTrue(app.screen(), app.screen().contains("Visibility · Off"));

        app.press("Always visible");
        app.press("Stay visible");
        scanner = radioUp(me);
        assertEquals(Long.MAX_VALUE, me.getUntil());
        assertTrue(app.screen(), app.screen().contains("Visibility · Always visible"));
        assertTrue(scans.getScanCallbacks().contains(scanner.scanCallback));

        // The notification's Close button stops it too.
        Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        notice.actions[0].actionIntent.send();
        app.settle();
        assertNull(me.discovery);
        assertTrue(scans.getScanCallbacks().isEmpty());
        assertFalse(me.isDiscoverable());
    }

    @Test
    public void helloAcceptAndEncryptedChatWithANearbyPhone() throws Exception {
        MeetSession me = linked(context, "ada@example.org", "Ada", true);
        OtherPhone phone = new OtherPhone(context, "bo-");
        MeetSession bo = linked(phone, "bo@example.org", "Bo", false);
        AppDriver app = AppDriver.start();
        MainActivity screen = (MainActivity) app.current;
        app.press("Be visible for 15 minutes");
        radioUp(me);
        bo.setVisibility("always");
        bo.startDiscovery();
        Radio radio = new Radio(me, bo, -52);
        String myId = me.session.localId;
        // The scan result became a nearby person with its signal strength.
        assertNotNull(radio.toB.gatt);
        assertEquals(-52, me.getRssi(bo.session.localId));
        screen.showBluetoothPanel(); // as the panel's periodic refresh does
        app.press("Bo   ·   Direct Bluetooth · Very close");
        app.press("Send a hello");
        radio.carry();
        assertEquals("incoming", bo.session.stateOf(myId));
        assertTrue(bo.session.respond(myId, true)); // Bo accepts on the other phone

        radio.carry();
        app.press("Refresh");
        screen.messageField.setText("Hi Bo, coffee?");
        app.press("Send");

        // A packet changed on the way is refused; the real one arrives once, however often it comes.
        List<byte[]> sent = new ArrayList<>();
        for (Payload p; (p = radio.toB.outgoing.poll()) != null; ) sent.add(p.bytes);
        for (byte[] packet : sent) {
            byte[] changed = packet.clone();
            changed[changed.length - 90] ^= 1;
            Radio.deliver(radio.b, radio.toA, changed);
        }
        assertTrue(bo.history.getMessages(myId).isEmpty());
        // Lost on the way, the first message still comes as a relay ticket, as a forwarding phone passes it.
        me.session.refreshRelays();
        for (Payload p; (p = radio.toB.outgoing.poll()) != null; ) Radio.deliver(radio.b, radio.toA, p.bytes);
        assertEquals("Hi Bo, coffee?", bo.history.getMessages(myId).get(0).text);
        for (byte[] packet : sent) Radio.deliver(radio.b, radio.toA, packet);
        for (byte[] packet : sent) Radio.deliver(radio.b, radio.toA, packet);
        radio.carry();
        List<Message> received = bo.history.getMessages(myId);
        assertEquals(1, received.size());
        assertEquals("Hi Bo, coffee?", received.get(0).text);
        assertFalse(received.get(0).mine);
        app.press("Refresh");
        assertTrue(app.screen(), app.screen().contains("Me · Hi Bo, coffee?   (Delivered)"));

        // Saved conversations: listed here, and kept encrypted on the other phone.
        app.press("‹   Chats");
        app.press("Settings");
        app.press("Saved conversations");
        assertTrue(app.screen(), app.screen().contains("Bo\nMe · Hi Bo, coffee?"));
        MeetSession.executor.submit(() -> { }).get();
        byte[] file = Files.readAllBytes(bo.history.storage.file.toPath());
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("coffee"));
        Message kept = received.get(0), reloaded = new MeetSession(phone, bo.chatId).history.getMessages(myId).get(0);
        assertEquals(List.of(kept.id, kept.mine, kept.text, kept.timestamp, kept.status),
                List.of(reloaded.id, reloaded.mine, reloaded.text, reloaded.timestamp, reloaded.status));
    }

    /** A scan result with this app's service data (128-bit service UUID, little-endian). */
    private static ScanResult sighting(BluetoothDevice device, int rssi) {
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(BleScanner.SERVICE_UUID.getMostSignificantBits())
                .putLong(BleScanner.SERVICE_UUID.getLeastSignificantBits());
        byte[] record = new byte[19];
        record[0] = 18;
        record[1] = 0x21;
        for (int i = 0; i < 16; i++) record[2 + i] = uuid.get(15 - i);
        record[18] = BleScanner.TYPE_MESSAGE;
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * The air between two visible phones. The first sees the second in a scan and opens a GATT
     * connection; both ends come up and say hello, as linkReady reports them; the handshake runs.
     * Sent packets wait in the connection's queue until carry hands them, in 185-byte fragments,
     * to the other phone's BleScanner.
     */
    private static final class Radio {
        final BleScanner a, b;
        final BleConnection toB, toA;
        final List<byte[]> fromB = new ArrayList<>();

        Radio(MeetSession first, MeetSession second, int rssi) {
            a = first.discovery;
            b = second.discovery;
            BluetoothAdapter adapter = a.context.getSystemService(BluetoothManager.class).getAdapter();
            BluetoothDevice deviceA = adapter.getRemoteDevice("02:00:00:00:00:A0");
            BluetoothDevice deviceB = adapter.getRemoteDevice("02:00:00:00:00:B0");
            a.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(deviceB, rssi));
            idle();
            toB = a.connections.get(deviceB.getAddress());
            toA = new BleConnection(deviceA, false);
            b.connections.put(deviceA.getAddress(), toA);
            toB.connected = toA.connected = true;
            a.listener.onLinkReady(deviceB.getAddress());
            b.listener.onLinkReady(deviceA.getAddress());
            carry();
        }

        void carry() {
            for (boolean moved = true; moved; idle()) {
                moved = false;
                for (Payload p; (p = toB.outgoing.poll()) != null; moved = true) deliver(b, toA, p.bytes);
                for (Payload p; (p = toA.outgoing.poll()) != null; moved = true) {
                    fromB.add(p.bytes);
                    deliver(a, toB, p.bytes);
                }
            }
        }

        static void deliver(BleScanner to, BleConnection link, byte[] packet) {
            for (int offset = 0; offset < packet.length; offset += 185 - 6) {
                to.handleValue(link, ApkUpdateChecker.createFragmentPacket(BleScanner.TYPE_MESSAGE, packet, offset, 185));
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinAndLeaveARelayDiagnosticTest() throws Exception {
        MeetSession me = linked(context, "probe@example.org", "Ada", true);
        AppDriver app = AppDriver.start();
        app.press("Be visible for 15 minutes");
        radioUp(me);
        app.press("Extended discovery");
        app.press("Allow");
        app.press("Bluetooth options");
        RelayProbeSession first = join(app, me, "ab12cd34ef56");
        assertTrue(app.screen(), app.screen().contains("(on) Join diagnostic test"));
        JSONObject invite = new JSONObject(first.inviteJson);
        assertTrue(invite.getString("event").matches("[0-9a-f]{16}") && invite.getString("node").equals(first.nodeId));
        // The first phone to join is the test's source.
        assertTrue(invite.getBoolean("source"));

        app.press("Join diagnostic test");
        assertNull(me.probe);
        assertFalse(first.isActive());
        first.executor.submit(() -> { }).get();
        assertTrue(app.screen(), app.screen().contains("(off) Join diagnostic test"));
        // It left the test on the server, so joining again makes this phone the source once more.
        RelayProbeSession again = join(app, me, "AB12CD34EF56");
        assertEquals(invite.getString("event"), again.eventId);
        assertTrue(new JSONObject(again.inviteJson).getBoolean("source"));
    }

    private static RelayProbeSession join(AppDriver app, MeetSession me, String code) throws Exception {
        app.press("Join diagnostic test");
        app.type("12-character test code", code);
        app.press("Allow");
        ((MainActivity) app.current).worker.submit(() -> { }).get();
        app.settle();
        assertTrue(me.probe.isActive());
        return me.probe;
    }

    @Test
    public void conversationStarterSuggestsAnOpeningLine() throws Exception {
        MeetSession me = linked(context, "shy@example.org", "Ada", true);
        me.putPref("state.AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "accepted");
        AppDriver app = AppDriver.start();
        app.press("Nearby person   ·   Conversation   ·   Currently unreachable");
        app.press("💡 Suggest a conversation starter");
        String first = ((MainActivity) app.current).messageField.getText().toString();
        assertTrue(first, List.of(TopicUtils.ENGLISH_PROMPTS).contains(first));
        // Sent while the person is out of reach, it waits; the next suggestion is another line.
        app.press("Send");
        assertTrue(app.screen(), app.screen().contains("Me · " + first + "   (Queued)"));
        app.press("💡 Suggest a conversation starter");
        String next = ((MainActivity) app.current).messageField.getText().toString();
        assertTrue(next, List.of(TopicUtils.ENGLISH_PROMPTS).contains(next) && !next.equals(first));
    }

    @Test
    public void fragmentsJoinAcrossBoundariesAndBrokenOnesAreDropped() {
        List<String> delivered = new ArrayList<>();
        BleScanner scanner = new BleScanner(context, BleScanner.SERVICE_UUID, new MessageListener() {
            @Override public void onInfo(String message) { }
            @Override public void onLinkLost(String address) { }
            @Override public void onLinkReady(String address) { }
            @Override public void onBytes(String sender, byte[] content) { delivered.add(new String(content, StandardCharsets.UTF_8)); }
        });
        BleConnection link = new BleConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:C0"), false);
        byte[] text = "0123456789".repeat(40).getBytes(StandardCharsets.UTF_8), other = new byte[300];
        // 400 bytes in 17-byte pieces, the last one shorter, arrive whole.
        for (int offset = 0; offset < 400; offset += 17) scanner.handleValue(link, fragment(text, offset, 23));
        // A piece of another message in between, or a piece past the announced length, drops the message.
        scanner.handleValue(link, fragment(text, 0, 100));
        scanner.handleValue(link, fragment(other, 94, 100));
        for (int offset = 188; offset < 400; offset += 94) scanner.handleValue(link, fragment(text, offset, 100));
        for (int offset : new int[] {0, 94, 188, 188, 282}) scanner.handleValue(link, fragment(other, offset, 100));
        // A message longer than any packet is not taken in.
        byte[] huge = new byte[BleScanner.MAX_MESSAGE + 1];
        for (int offset = 0; offset < huge.length; offset += 506) scanner.handleValue(link, fragment(huge, offset, 512));
        scanner.handleValue(link, fragment("hello".getBytes(StandardCharsets.UTF_8), 0, 100));
        assertEquals(List.of(new String(text, StandardCharsets.UTF_8), "hello"), delivered);
    }

    private static byte[] fragment(byte[] message, int offset, int mtu) {
        return ApkUpdateChecker.createFragmentPacket(BleScanner.TYPE_MESSAGE, message, offset, mtu);
    }

    @Test
    public void aReplayedCircuitPacketIsRefusedAndALostLinkForgetsThePeer() throws Exception {
        MeetSession ada = linked(new OtherPhone(context, "ada-"), "ada2@example.org", "Ada", false);
        MeetSession bo = linked(new OtherPhone(context, "bo-"), "bo2@example.org", "Bo", false);
        AppDriver.allow(context);
        for (MeetSession phone : List.of(ada, bo)) {
            phone.setVisibility("always");
            phone.startDiscovery();
        }
        radioUp(ada);
        Radio radio = new Radio(ada, bo, -70);
        String route = "02:00:00:00:00:B0";
        List<byte[]> announced = new ArrayList<>();
        // An envelope's kind is in clear after its 4-byte magic: 11 announces the sender's flags.
        for (byte[] packet : radio.fromB) if (packet[4] == 11) announced.add(packet);
        assertFalse(announced.isEmpty());
        assertFalse(ada.session.circuitManager.hasFlag(route, 1));
        // Bo turns on extended discovery and tells Ada; Bo's older announcement, sent again, changes nothing.
        assertTrue(bo.setFlag("extendedDiscovery", true));
        radio.carry();
        assertTrue(ada.session.circuitManager.hasFlag(route, 1));
        for (byte[] packet : announced) Radio.deliver(radio.a, radio.toB, packet);
        assertTrue(ada.session.circuitManager.hasFlag(route, 1));
        // When the link drops, Bo is no longer nearby.
        assertTrue(ada.session.listPeers(false).contains(bo.session.localId));
        radio.a.closeConnection(radio.toB);
        assertFalse(ada.session.listPeers(false).contains(bo.session.localId));
        assertEquals(Integer.MIN_VALUE, ada.getRssi(bo.session.localId));
    }

    @Test
    public void discoverySwitchesTurnTheRouterModesOnOnlyWhileVisible() throws Exception {
        MeetSession me = linked(context, "flags@example.org", "Ada", true);
        AppDriver app = AppDriver.start();
        // Hidden, neither switch turns on.
        app.press("Extended discovery");
        assertTrue(app.screen(), app.screen().contains("(off) Extended discovery\n") && app.screen().contains("(toast) Turn on Bluetooth visibility first."));
        app.press("Bluetooth options");
        app.press("Forward discovery");
        assertTrue(app.screen(), app.screen().contains("(off) Forward discovery\n") && app.screen().contains("(toast) Turn on Bluetooth visibility first."));
        assertFalse(me.setFlag("discoveryRelay", true));
        app.press("‹   People nearby");
        app.press("Be visible for 15 minutes");
        radioUp(me);
        MeshRouter router = me.session.circuitManager;
        app.press("Extended discovery");
        app.press("Allow");
        assertTrue(app.screen(), app.screen().contains("(on) Extended discovery"));
        assertTrue(me.isFlagSet("extendedDiscovery") && router.extended && !router.relay);
        app.press("Bluetooth options");
        app.press("Forward discovery");
        app.press("Cancel"); // leaves it off
        assertTrue(app.screen(), app.screen().contains("(off) Forward discovery") && !router.relay);
        app.press("Forward discovery");
        app.press("Allow");
        assertTrue(app.screen(), app.screen().contains("(on) Forward discovery"));
        assertTrue(me.isFlagSet("discoveryRelay") && router.relay && router.extended);
        // Off needs no confirmation.
        app.press("Forward discovery");
        assertTrue(app.screen(), app.screen().contains("(off) Forward discovery"));
        assertTrue(!me.isFlagSet("discoveryRelay") && !router.relay && router.extended);
        app.press("‹   People nearby");
        app.press("Extended discovery");
        assertTrue(app.screen(), app.screen().contains("(off) Extended discovery"));
        assertFalse(me.isFlagSet("extendedDiscovery") || router.extended);
    }

    @Test
    public void messageForwardingTurnsTheLiveSessionsRelayOnAndOff() throws Exception {
        MeetSession me = linked(context, "relay@example.org", "Ada", true);
        AppDriver app = AppDriver.start();
        app.press("Bluetooth options");
        assertFalse(me.session.relayEnabled);
        app.press("Message forwarding is off · Turn on");
        assertTrue(app.screen(), app.screen().contains("[Message forwarding is on · Turn off]"));
        assertTrue("1".equals(me.getPref("relay")) && me.session.relayEnabled);
        // The app's next start forwards too.
        MeetSession.instance = null;
        MeetSession.get(context).startSession();
        assertTrue(MeetSession.get(context).session.relayEnabled);
        MeetSession.instance = me;
        app.press("Message forwarding is on · Turn off");
        assertTrue(app.screen(), app.screen().contains("[Message forwarding is off · Turn on]"));
        assertTrue(me.getPref("relay").isEmpty() && !me.session.relayEnabled);
    }

    @Test
    public void sharedInterestsFilterKeepsOnlyPeopleWithACommonInterest() throws Exception {
        MeetSession me = linked(context, "likes@example.org", "Ada", true);
        me.putPref("interests", "kahve, Kitap");
        // Two people this phone said hello to earlier, with the cards they showed.
        for (String[] person : new String[][] {{"BBBB", "Bo", "Kitap/spor/kahve;kitap"}, {"CCCC", "Cem", "satranç"}}) {
            me.putPref("state." + person[0], "outgoing");
            me.putPref("card." + person[0], Base64.getEncoder().encodeToString(
                    UpdateUtils.buildSignedBody(person[1], "", person[2], "", "", "", false)));
        }
        AppDriver app = AppDriver.start();
        String bo = "Bo   ·   Hello pending   ·   Currently unreachable\n★ Shared: kitap, kahve";
        String cem = "Cem   ·   Hello pending   ·   Currently unreachable";
        assertTrue(app.screen(), app.screen().contains("[" + bo + "]") && app.screen().contains("[" + cem + "]"));
        app.press("Filter by shared interests");
        assertTrue(app.screen(), app.screen().contains("[" + bo + "]") && !app.screen().contains(cem));
        assertTrue(app.screen(), app.screen().contains("[Shared interests filter is on · Turn off]"));
        app.press("Shared interests filter is on · Turn off");
        assertTrue(app.screen(), app.screen().contains("[" + cem + "]") && app.screen().contains("[Filter by shared interests]"));
    }
}
