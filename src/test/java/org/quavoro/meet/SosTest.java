/*
 * SOS: the hold that sends an alert to linked phones, its cancel, the desk report stopped at the
 * desk key pin, the checks on alerts heard, and the companion alias the sibling app opens.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.security.InvalidKeyException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.sos.SosHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.AlertController;
import unnamed.BleConnection;
import unnamed.Cancellable;
import unnamed.CoarseLocation;
import unnamed.EmergencyType;
import unnamed.HandshakeState;
import unnamed.Payload;
import unnamed.RelayCrypto;
import unnamed.SessionManager;
import unnamed.SessionToken;
import unnamed.SosTimerController;

@RunWith(RobolectricTestRunner.class)
public class SosTest {
    /**
     * Bluetooth addresses handed to getRemoteDevice. They differ only in the last byte, so each
     * key in a scanner's connection map names one of the two devices.
     */
    private static final String PHONE = "00:11:22:33:44:55";
    private static final String SENDER = "00:11:22:33:44:66";

    @Test
    public void heldSosReachesLinkedPhonesAndCancelClosesIt() throws Exception {
        AppDriver app = AppDriver.start();
        // Selecting by ordinal matches how the second test's sos.send intent carries the category.
        // The shared location 41.0, 29.0 later reappears in the signed alert as 410 and 290 tenths
        // of a degree.
        app.press("Red SOS  ·  112");
        AlertController sos = (AlertController) app.current;
        sos.typePicker.setSelection(EmergencyType.FIRE.ordinal());
        app.press("Share my approximate location");
        assertTrue(app.screen(), app.screen().contains("Approximate location ready: 41.0, 29.0"));

        // 2100 ms is just past the two-second hold that the third test shows is required; its 1500
        // ms hold is refused.
        hold(sos.primaryButton, 2100);
        assertTrue(app.screen(), app.screen().contains("Sending in three seconds."));
        // 3750 ms covers the three-second countdown with margin. The statusMessage passed to
        // assertNotNull explains a failure if no session was started.
        idle(app, 3750);
        SosService service = (SosService) app.services.get(SosService.class).get();
        assertNotNull(service.statusMessage, service.manager.current);

        // A phone links over Bluetooth and is handed the signed alert.
        BleConnection link = new BleConnection(app.current.getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice(PHONE), false);
        // The link is marked connected and placed in the scanner's map by hand, so onLinkReady
        // writes the alert to link.outgoing without any real Bluetooth traffic.
        link.connected = true;
        service.scanner.connections.put(PHONE, link);
        service.onLinkReady(PHONE);
        // peek reads the first queued payload without removing it. It is parsed at the current
        // time so the freshness check passes; the fifth test shows it fails two minutes later.
        HandshakeState heard = RelayCrypto.parseRequest(link.outgoing.peek().bytes, System.currentTimeMillis());
        assertEquals(EmergencyType.FIRE, heard.category);
        assertEquals(410, heard.location.latTenths);
        assertEquals(290, heard.location.lonTenths);

        // The stub desk's key is not the pinned one, so the report is never confirmed.
        service.deskReport.scheduler.submit(() -> { }).get();
        idle(app, 750);
        assertTrue(app.screen(), app.screen().contains("Reporting to the emergency desk…"));

        // Cancel: the linked phone gets the close for the same alert, the desk report is withdrawn.
        app.press("Cancel my alert");
        assertNull(service.manager.current);
        // peekLast takes the newest payload, while peek still gives the first alert. The close is
        // 18 bytes with byte 1 equal to 5, and bytes 2 to 17 must equal the alert's bytes at the
        // same offsets, which ties the close to that alert.
        byte[] close = link.outgoing.peekLast().bytes;
        assertEquals(18, close.length);
        assertEquals(5, close[1]);
        assertArrayEquals(Arrays.copyOfRange(link.outgoing.peek().bytes, 2, 18), Arrays.copyOfRange(close, 2, 18));
        idle(app, 750);
        assertTrue(app.screen(), app.screen().contains("Withdrawing the alert from the emergency desk…"));
        // 180000 ms is three minutes, longer than the two minutes after which the fourth test sees
        // the desk report end, so the withdrawing status is gone.
        idle(app, 180_000);
        assertFalse(app.screen(), app.screen().contains("Withdrawing"));
    }

    @Test
    public void theEmergencyNetworkHearsAnswersAndForwardsAlerts() throws Exception {
        AppDriver app = AppDriver.start();
        app.press("Red SOS  ·  112");
        app.press("Join the emergency network");
        idle(app, 750);
        SosService joined = (SosService) app.services.get(SosService.class).get();
        assertTrue(app.screen(), joined.manager.active && app.screen().contains("You joined the emergency network."));

        // Another phone raises its alert; the two are linked over Bluetooth.
        SosService sender = Robolectric.buildService(SosService.class).create().get();
        sender.onStartCommand(new Intent("sos.send").putExtra("category", EmergencyType.FIRE.ordinal()), 0, 1);
        BluetoothAdapter adapter = app.current.getSystemService(BluetoothManager.class).getAdapter();
        BleConnection toSender = new BleConnection(adapter.getRemoteDevice(SENDER), false);
        BleConnection toJoined = new BleConnection(adapter.getRemoteDevice(PHONE), false);
        toSender.connected = toJoined.connected = true;
        // Each side sees the other under the other's address. The sender's alert therefore lands
        // in toJoined.outgoing, and the test hands those bytes to joined as though they came from
        // SENDER.
        joined.scanner.connections.put(SENDER, toSender);
        sender.scanner.connections.put(PHONE, toJoined);
        sender.onLinkReady(PHONE);
        joined.onBytes(SENDER, toJoined.outgoing.poll().bytes);
        idle(app, 750);
        assertTrue(app.screen(), app.screen().contains("Emergency alert nearby: " + EmergencyType.FIRE));

        app.press("Seen");
        // Relays every reply the joined phone queued toward the sender until the queue is empty;
        // poll removes each one. The reply sent after "Seen" is what raises the count of people
        // who saw the alert to 1.
        for (Payload reply; (reply = toSender.outgoing.poll()) != null; ) sender.onBytes(PHONE, reply.bytes);
        assertEquals("Your alert reached 1 phones; 1 people saw it and 0 are calling 112.", sender.statusMessage);

        app.press("Alert forwarding is off · Turn on");
        app.press("Enable forwarding");
        // Forwarding shows up both in the tracker's active flag and in the relabelled button.
        assertTrue(app.screen(), joined.manager.tracker.active && app.screen().contains("[Alert forwarding is on · Turn off]"));
        app.press("Leave the emergency network");
        assertFalse(joined.manager.active);
    }

    @Test
    public void aShortHoldALiftOutsideOrACancelInTheCountdownSendsNothing() throws Exception {
        AppDriver app = AppDriver.start();
        app.press("Red SOS  ·  112");
        AlertController sos = (AlertController) app.current;
        // 1500 ms is short of the two-second hold, so nothing is armed.
        hold(sos.primaryButton, 1500);
        assertTrue(app.screen(), app.screen().contains("Hold for two seconds, then release."));
        // liftY of -10 lifts the finger above the button's top edge, which counts as a cancel even
        // after a full-length hold.
        hold(sos.primaryButton, 2100, -10);
        assertTrue(app.screen(), app.screen().contains("Alert canceled."));
        hold(sos.primaryButton, 2100);
        // Cancelling 1.5 s into the three-second countdown, then idling 3 s more, moves well past
        // the moment the alert would have gone out. The asserts then check that no alert or
        // session exists and that the button works again.
        idle(app, 1500);
        sos.cancelButton.performClick();
        idle(app, 3000);
        SosService service = (SosService) app.services.get(SosService.class).get();
        assertNull(service.alert);
        assertNull(service.manager.current);
        assertTrue(sos.primaryButton.isEnabled());
    }

    @Test
    public void theDeskReportNeedsALocationStopsAtTheKeyPinAndEndsAfterTwoMinutes() throws Exception {
        AppDriver.server();
        SosTimerController desk = Robolectric.buildService(SosService.class).create().get().deskReport;
        long now = System.currentTimeMillis();
        // A null location leaves the report inactive; it starts only once a location is given.
        desk.start(now, EmergencyType.MEDICAL, null);
        assertFalse(desk.isActive());

        desk.start(now, EmergencyType.MEDICAL, new CoarseLocation((short) 410, (short) 290));
        SessionToken report = desk.session;
        // Calling the desk client directly shows the key-pin failure as an InvalidKeyException
        // rather than a status message.
        assertThrows(InvalidKeyException.class, () -> desk.client.sendSos(report, 1, new Cancellable(desk, report, 3)));
        // Once the scheduler has run the queued attempt, the state is 3, the same value handed to
        // the Cancellable above.
        desk.scheduler.submit(() -> { }).get();
        assertEquals(3, desk.state);

        // Moving the shadow clock two minutes ends the report, without any key ever being
        // confirmed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertFalse(desk.isActive());
    }

    @Test
    public void alertsFromOtherPhonesMustBeSignedAndFresh() throws Exception {
        SessionManager own = new SessionManager(0L);
        long now = System.currentTimeMillis();
        own.startSession(EmergencyType.ACCIDENT, new CoarseLocation((short) 410, (short) 290), now, false);
        // The header of the tracked session is the signed packet that other phones parse.
        byte[] packet = own.tracker.current.header;
        assertEquals(EmergencyType.ACCIDENT, RelayCrypto.parseRequest(packet, now).category);
        // 120000 ms, two minutes after sending, is already too old, so parseRequest returns null.
        assertNull("stale", RelayCrypto.parseRequest(packet, now + 120_000));
        byte[] moved = packet.clone();
        moved[29] ^= 1; // latitude
        assertNull("tampered", RelayCrypto.parseRequest(moved, now));
        byte[] seed = packet.clone();
        // Flipping the low bit of the last byte must also make the packet fail to parse.
        seed[seed.length - 1] ^= 1;
        assertNull("wrong seed", RelayCrypto.parseRequest(seed, now));
    }

    @Test
    public void theCompanionAliasIsLeftToAMessengerSignedAlike() throws Exception {
        Context meet = RuntimeEnvironment.getApplication();
        PackageManager pm = meet.getPackageManager();
        // Both apps are registered with the same signer tag; the last step re-signs messenger with
        // a different one.
        AppDriver.installSigned("org.quavoro.meet", "a1b2c3");
        AppDriver.installSigned("org.quavoro.messenger", "a1b2c3");
        // Reports messenger's package name, so SosHost decides as the messenger app would while
        // using meet's package manager.
        Context messenger = new ContextWrapper(meet) {
            @Override public String getPackageName() { return "org.quavoro.messenger"; }
        };
        ActivityInfo companion = pm.getActivityInfo(new ComponentName("org.quavoro.meet", "org.quavoro.meet.SosCompanion"), 0);
        assertTrue(companion.exported);
        assertEquals("org.quavoro.meet.SosActivity", companion.targetActivity);
        // While meet is enabled and signed alike, SosHost says messenger should not offer SOS
        // itself. Disabling meet, or signing messenger differently, each flips the answer to true.
        assertFalse("messenger opens meet's companion", SosHost.isSosAvailable(messenger));

        pm.setApplicationEnabledSetting("org.quavoro.meet", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertTrue("meet is turned off", SosHost.isSosAvailable(messenger));
        // Meet is restored to its default state so the signature case is tested on its own.
        pm.setApplicationEnabledSetting("org.quavoro.meet", PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        AppDriver.installSigned("org.quavoro.messenger", "d4e5f6");
        assertTrue("signed otherwise", SosHost.isSosAvailable(messenger));
    }

    /** Touches the button for ms, then lifts inside it. */
    private static void hold(View button, long ms) {
        // The default lift point is the vertical middle, inside the button.
        hold(button, ms, button.getHeight() / 2f);
    }

    private static void hold(View button, long ms, float liftY) {
        // The down time is taken before idling and the up event's time after, so the gesture lasts
        // ms on the looper's clock. idleFor advances that clock and runs any handlers that fall
        // due, such as hold timers.
        long down = SystemClock.uptimeMillis();
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, liftY, 0));
    }

    private static void idle(AppDriver app, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // settle runs after the looper so the app's screen reflects the work just done.
        app.settle();
    }
}
