/*
 * Meeting people online through the app's own screens against the stub server: profile, live
 * selfie, visibility by approximate area, the online list with hellos and chat, report and block
 * with the moderation job. Each test signs in its own account behind the key check; the other
 * people are accounts of their own whose phones the test plays through the app's request client.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ApiClient;
import unnamed.UpdateUtils;

/**
 * Every test uses its own email addresses, so each test signs in with its own account and meets
 * its own set of people on the shared stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /** The cell of AppDriver's fixed network location, as the app reports it. */
    static final String CELL = UpdateUtils.gridKey(41.01, 28.97);

    /** A person with an account, talking to the server as their phone's app would. */
    record Person(String id, String token) {
        static Person register(String email) throws Exception {
            JSONObject account = AppDriver.register(email, "internet");
            // Keeps the account id and the bearer token from the registration reply; call sends
            // the token with each request.
            return new Person(account.getString("account"), account.getString("token"));
        }

        /**
         * Sets this person to always visible in CELL, the cell the app reports from AppDriver's
         * location, so the person and the app's online list see each other.
         */
        static Person visible(String email) throws Exception {
            Person person = register(email);
            person.call("presence", new JSONObject().put("mode", "always").put("cell", CELL));
            return person;
        }

        JSONObject call(String route, JSONObject body) throws Exception {
            // Sends the body to /v1/<route> on the stub server with this person's token and
            // returns the parsed JSON reply.
            return ApiClient.requestJson(AppDriver.server().url(), "/v1/" + route, body, token);
        }

        /**
         * Searches the whole nearby reply as text, so the id counts as seen wherever it appears in
         * the JSON.
         */
        boolean sees(String id) throws Exception { return call("nearby", new JSONObject()).toString().contains(id); }

        JSONObject profile() throws Exception { return call("profile/get", new JSONObject()); }
    }

    static Application context() { return RuntimeEnvironment.getApplication(); }

    /** The signed-in person's own account, as the server knows it. */
    static Person self(MainActivity main) { return new Person(main.store.chatId, main.store.getPref("bearer")); }

    /** Settles until the condition holds: server replies come back from the app's worker threads. */
    static void await(AppDriver app, String what, Callable<Boolean> condition) throws Exception {
        // Checks first, then lets the app settle between tries; after 10 seconds it fails with the
        // current screen text so the failure shows what was on screen.
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); app.settle())
            if (System.currentTimeMillis() > end) throw new AssertionError("Never: " + what + "\n" + app.screen());
    }

    static String await(AppDriver app, String text) throws Exception {
        // Returns the screen as it was when the text first appeared, for more checks on that same
        // screen.
        await(app, "\"" + text + "\" shown", () -> app.screen().contains(text));
        return app.screen();
    }

    /** The app's form fields have no hints: each input follows its label. */
    static View field(AppDriver app, String label) {
        // Looks only at the direct children of the activity's content group; a field nested deeper
        // is not found.
        ViewGroup form = ((MainActivity) app.current).content;
        // Stops one short of the end so every matched label has a following child; EditText is
        // left out because it is itself a TextView and must not count as a label.
        for (int i = 0; i + 1 < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof TextView text && !(text instanceof EditText)
                    && text.getText().toString().equals(label)) return form.getChildAt(i + 1);
        throw new AssertionError("No field \"" + label + "\" on:\n" + app.screen());
    }

    /**
     * Throws ClassCastException if the view after the label is not an EditText, for example a
     * Spinner.
     */
    static void type(AppDriver app, String label, String value) { ((EditText) field(app, label)).setText(value); }

    static boolean queued(MainActivity main) {
        // Any preference key starting with "queue." means the app still holds moderation actions
        // it has not sent.
        return main.store.prefs.getAll().keySet().stream().anyMatch(key -> key.startsWith("queue."));
    }

    /**
     * Waits for the "Hide my profile online" button, which shows only after the app has turned
     * visibility on.
     */
    static AppDriver visibleOnline(String email) throws Exception {
        AppDriver.signIn(context(), email, "internet");
        AppDriver app = AppDriver.start();
        app.press("Settings");
        app.press("Online discovery");
        app.press("Be visible for 15 minutes");
        await(app, "Hide my profile online");
        return app;
    }

    /**
     * Starts the moderation job as JobScheduler would and waits for it to report back. Only the
     * system can make JobParameters; the job just hands them back with jobFinished.
     */
    static ModerationJob runModerationJob() throws Exception {
        // Builds and creates the service directly; onStartJob gets null because the job only hands
        // its parameters back through jobFinished.
        ModerationJob job = Robolectric.buildService(ModerationJob.class).create().get();
        // True means the job carries on working on another thread, so the loop below polls every
        // 20 ms for jobFinished for up to 10 seconds.
        assertTrue(job.onStartJob(null));
        for (long end = System.currentTimeMillis() + 10_000; !shadowOf(job).getIsJobFinished(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("The moderation job never finished");
        return job;
    }

    @Test
    public void meetsAnotherAccountOnlineAndChats() throws Exception {
        // signIn returns the app account's chat id, which the other person uses to address Ada.
        String me = AppDriver.signIn(context(), "online-ada@example.org", "internet");
        // Bora is made visible before the app starts, so Bora is already on the list when Ada
        // turns visibility on.
        Person bora = Person.visible("online-bora@example.org");
        AppDriver app = AppDriver.start();
        app.press("My profile");
        type(app, "Nickname", "Ada");
        app.press("Save profile");
        await(app, "Profile saved.");
        // Checks what the server stored, not only the app's message.
        assertEquals("Ada", self((MainActivity) app.current).profile().getString("nickname"));

        app.press("Settings");
        app.press("Online discovery");
        app.press("Be visible for 15 minutes");
        await(app, "Approximate area visibility · 15 minutes");
        assertTrue(bora.sees(me));
        assertTrue(app.screen().contains("[online-bora]"));

        // Bora says hello from the list on their phone; Ada accepts it in the app.
        bora.call("hello", new JSONObject().put("peer", me));
        app.press("Refresh list");
        // The list entry's label carries the hello state after the nickname, so this waits until
        // the refresh shows Bora's hello as incoming.
        await(app, "[online-bora   ·   Incoming hello]");
        app.press("online-bora   ·   Incoming hello");
        app.press("Accept hello");
        await(app, "Private chat");
        // Accepting in the app changes the state Bora's side sees on the server.
        assertTrue(bora.call("peers", new JSONObject()).toString().contains("\"state\":\"accepted\""));
        type(app, "Message", "Hello Bora");
        app.press("Send");
        await(app, "Me · Hello Bora");
        // The message field is empty again after a send.
        assertEquals("", ((EditText) field(app, "Message")).getText().toString());
        // Reads the first message on Bora's side to check that the server recorded Ada as the
        // sender and kept the text as sent.
        JSONObject sent = bora.call("chat/list", new JSONObject().put("peer", me)).getJSONArray("messages").getJSONObject(0);
        assertEquals(me, sent.getString("sender"));
        assertEquals("Hello Bora", sent.getString("text"));

        // Bora answers; Ada reads the conversation from the server's accepted threads.
        bora.call("chat/send", new JSONObject().put("peer", me).put("text", "Hi Ada").put("client_id", "b1"));
        // The press labels include the arrow and spaces exactly as the screen shows them.
        app.press("‹   Chats");
        app.press("Settings");
        app.press("Saved conversations");
        app.press("View accepted conversations on the server");
        await(app, "[online-bora]");
        app.press("online-bora");
        String thread = await(app, "online-bora · Hi Ada");
        assertTrue(thread, thread.contains("Me · Hello Bora"));
    }

    /**
     * Robolectric's legacy ImageDecoder decodes but can't give the size at a sample rate, which
     * the app asks for before decoding a picked photo: this answers from the image's own size.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class SampledImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static Size nGetSampledSize(long decoder, int sample) {
            // Finds the native decoder object from the shadow's registry by its handle, then the
            // image stream that holds the source's width and height.
            Object registry = ReflectionHelpers.getStaticField(ShadowImageDecoder.class, "NATIVE_IMAGE_DECODER_REGISTRY");
            Object image = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(registry, "getNativeObject",
                    ReflectionHelpers.ClassParameter.from(long.class, decoder)), "imgStream");
            // Integer division by the sample rate; for the 300 × 200 PNG below a sample of 2 gives
            // 150 × 100.
            return new Size((int) ReflectionHelpers.getField(image, "width") / sample,
                    (int) ReflectionHelpers.getField(image, "height") / sample);
        }
    }

    @Test
    @Config(shadows = SampledImageDecoder.class)
    public void savesTheProfileWithAPhotoFromThePicker() throws Exception {
        AppDriver.signIn(context(), "online-cem@example.org", "internet");
        AppDriver app = AppDriver.start();
        MainActivity main = (MainActivity) app.current;
        app.press("My profile");
        type(app, "Nickname", "Cem");
        ((Spinner) field(app, "Profile label · optional")).setSelection(2);
        type(app, "Short bio", "Walks by the sea");
        // Spaces around items are trimmed and the empty item is dropped: " chess, ,sailing " is
        // saved as ["chess","sailing"].
        type(app, "Interests (separate with commas)", " chess, ,sailing ");
        app.press("Save profile");
        await(app, "Cem · Female");
        JSONObject saved = self(main).profile();
        assertEquals("Cem", saved.getString("nickname"));
        assertEquals("female", saved.getString("gender"));
        assertEquals("Walks by the sea", saved.getString("bio"));
        assertEquals("[\"chess\",\"sailing\"]", saved.getJSONArray("interests").toString());

        app.press("My profile");
        app.press("Choose a photo");
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The photo picker runs as a result request with code 13; the selfie screen later uses 14.
        assertEquals(13, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://org.example.gallery/photos/7");
        // The content URI resolves to the PNG bytes, which the app reads when the picker result
        // comes back.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload runs on a worker, so this polls the server until the profile's photo field is
        // non-empty.
        await(app, "a photo on the server", () -> !self(main).profile().getString("photo").isEmpty());

        JSONObject withPhoto = self(main).profile();
        assertFalse(withPhoto.getBoolean("selfie"));
        // The app keeps the same Base64 photo locally that it sent to the server.
        assertEquals(withPhoto.getString("photo"), main.store.getPref("photo"));
        byte[] photo = Base64.getDecoder().decode(withPhoto.getString("photo"));
        Bitmap shown = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // 300 × 200 scaled by 120 / 300 gives 120 × 80, keeping the aspect ratio.
        assertEquals("scaled to 120 px on its longest side", "120x80", shown.getWidth() + "x" + shown.getHeight());
    }

    /**
     * A null handler means the calling thread's looper on Android; Robolectric's camera shadow
     * posts to the handler as given, so this hands it that looper.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class LooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Any handler the app passes is kept; only a null one is replaced by the current
            // thread's looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Test
    @Config(shadows = LooperCameraDevice.class)
    public void takesALiveSelfieConfirmedByTheServer() throws Exception {
        AppDriver.signIn(context(), "online-deniz@example.org", "internet");
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A front-facing camera under id "1" is the only camera there is, so the selfie screen has
        // this one to open.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("1", front);
        AppDriver app = AppDriver.start();
        MainActivity main = (MainActivity) app.current;
        app.press("My profile");
        app.press("Take a live selfie");
        await(app, "the selfie screen", () -> app.current instanceof SelfieActivity);
        // The challenge ticket is already on the main activity when the selfie screen opens, so
        // the server was asked before the camera starts.
        String challenge = main.selfieTicket;
        assertFalse("selfie/challenge answered before the camera", challenge.isEmpty());

        // The preview surface comes up and frames arrive, as the display would deliver them.
        SelfieActivity selfie = (SelfieActivity) app.current;
        SurfaceTexture preview = new SurfaceTexture(false);
        selfie.previewView.setSurfaceTexture(preview);
        // Hands the screen its surface, lets queued camera callbacks run, then reports a frame;
        // the capture session must exist after these steps.
        selfie.onSurfaceTextureAvailable(preview, 640, 480);
        app.settle();
        selfie.onSurfaceTextureUpdated(preview);
        assertNotNull(selfie.captureSession);
        app.press("Select this frame");
        app.press("Confirm");
        assertTrue(selfie.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selfie).getResultCode());
        // The confirmed frame comes back as the "frame" extra, which the server must store as the
        // photo.
        String frame = shadowOf(selfie).getResultIntent().getStringExtra("frame");

        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(14, started.requestCode);
        // Later presses and screen reads go to the main activity again, which now receives the
        // selfie's result.
        app.current = main;
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(selfie).getResultIntent());
        await(app, "Live photo badge");
        JSONObject profile = self(main).profile();
        assertTrue(profile.getBoolean("selfie"));
        assertEquals(frame, profile.getString("photo"));
        // Sending the selfie clears the ticket, so the same challenge can't be used a second time.
        assertEquals("the challenge is used once", "", main.selfieTicket);
    }

    @Test
    public void setsOnlineVisibilityFor15MinutesAlwaysAndOff() throws Exception {
        Person fikret = Person.visible("online-fikret@example.org");
        // Seconds, to match the webUntil preference.
        long start = System.currentTimeMillis() / 1000;
        AppDriver app = visibleOnline("online-ece@example.org");
        MainActivity main = (MainActivity) app.current;
        String me = main.store.chatId;
        assertEquals("15m", main.store.getPref("webMode"));
        long until = Long.parseLong(main.store.getPref("webUntil"));
        // Fifteen minutes is 900 seconds, so webUntil must fall between the start time + 900 and
        // now + 900.
        assertTrue(until >= start + 900 && until <= System.currentTimeMillis() / 1000 + 900);
        // The app started OnlinePresence through AppDriver, which keeps its controller in
        // app.services.
        OnlinePresence presence = (OnlinePresence) app.services.get(OnlinePresence.class).get();
        assertTrue(presence.isWebVisible());
        assertTrue(fikret.sees(me));
        assertTrue(app.screen().contains("[online-fikret]"));

        // Hiding stops the service, sets mode "off" and webUntil "0", and then the server hides
        // Ada from Fikret.
        app.press("Hide my profile online");
        assertTrue(app.screen().contains("Approximate area visibility · Off"));
        assertEquals(OnlinePresence.class.getName(),
                shadowOf(context()).getNextStoppedService().getComponent().getClassName());
        assertEquals("off", main.store.getPref("webMode"));
        assertEquals("0", main.store.getPref("webUntil"));
        await(app, "the server hides me", () -> !fikret.sees(me));

        app.press("Always visible");
        app.press("Stay visible");
        await(app, "Approximate area visibility · Always visible");
        assertEquals("always", main.store.getPref("webMode"));
        // Always visible has no end time, so webUntil is "0" here as well.
        assertEquals("0", main.store.getPref("webUntil"));
        assertTrue(presence.isWebVisible());
        assertTrue(fikret.sees(me));

        // The phone has moved to another city when the service next asks: it reports the new area.
        Location ankara = AppDriver.networkFix(39.93, 32.85);
        // Advances the main looper by 45 seconds so the service's next location request is due
        // before the new fix is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        shadowOf(presence.getSystemService(LocationManager.class)).simulateLocation(ankara);
        // Ankara lies in another cell than CELL, so once the service reports it Fikret no longer
        // sees Ece.
        await(app, "the server moves me", () -> !fikret.sees(me));
    }

    @Test
    public void reportsAndBlocksAPersonThroughTheModerationJob() throws Exception {
        Person hakan = Person.visible("online-hakan@example.org");
        AppDriver app = visibleOnline("online-gul@example.org");
        MainActivity main = (MainActivity) app.current;
        String me = main.store.chatId;
        app.press("online-hakan");
        app.press("Report");
        app.press("Spam");
        assertTrue(app.screen().contains("Report saved."));
        // The report is queued first; the test waits until the queue is empty, meaning it was
        // sent.
        await(app, "the report sent", () -> !queued(main));

        // Offline for a moment: the block waits in the queue for the moderation job.
        CountDownLatch offline = new CountDownLatch(1);
        // Blocks a task on main's worker until the latch opens, so the block can't be sent and
        // stays in the queue.
        main.worker.execute(() -> { try { offline.await(); } catch (InterruptedException stop) { } });
        app.press("Block");
        String list = app.screen();
        // The block takes effect on the device at once: Hakan leaves the list even though the
        // server has not heard of it yet.
        assertTrue(list, list.contains("This person is blocked on this device.") && list.contains("People nearby"));
        assertFalse(list, list.contains("online-hakan"));
        assertTrue(queued(main));
        // The queued block schedules job 932 for ModerationJob, needing any network.
        JobInfo job = context().getSystemService(JobScheduler.class).getPendingJob(932);
        assertEquals(ModerationJob.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        ModerationJob ran = runModerationJob();
        // The worker is freed only after the job has run, so the queued block was sent by the job.
        offline.countDown();
        // No reschedule means the job sent everything in the queue.
        assertFalse(shadowOf(ran).getIsRescheduleNeeded());
        assertFalse(queued(main));
        assertFalse("the server keeps us apart", hakan.sees(me));

        // One may report someone one has blocked, and the list goes on refreshing after the block.
        UpdateUtils.enqueueModeration(main.store, "report", hakan.id(), "spam");
        assertFalse(shadowOf(runModerationJob()).getIsRescheduleNeeded());
        assertFalse(queued(main));
        // A new visible person shows up on Refresh, so the list still updates after a block.
        Person.visible("online-ilkay@example.org");
        app.press("Refresh list");
        await(app, "[online-ilkay]");
    }

    @Test
    public void onlyOneHelloWaitsAndADeclineEndsIt() throws Exception {
        Person ilker = Person.visible("online-ilker@example.org");
        Person jale = Person.visible("online-jale@example.org");
        AppDriver app = visibleOnline("online-kaan@example.org");
        String me = ((MainActivity) app.current).store.chatId;
        app.press("online-ilker");
        app.press("Send a hello");
        await(app, "Hello pending");
        // There is no Send button while the hello waits for a reply.
        assertFalse("no chat before the hello is accepted", app.screen().contains("[Send]"));

        app.press("‹   Chats");
        app.press("Settings");
        app.press("Online discovery");
        await(app, "[online-jale]");
        app.press("online-jale");
        app.press("Send a hello");
        // A second hello is refused in the app while the first waits; Jale's peer list on the
        // server stays empty.
        assertTrue(app.screen().contains("You already have a hello waiting for a reply."));
        assertEquals(0, jale.call("peers", new JSONObject()).getJSONArray("peers").length());

        // Ilker declines on the server; after the refresh the app's peer list holds the declined
        // state, which frees Ada's hello.
        ilker.call("respond", new JSONObject().put("peer", me).put("accept", false));
        app.press("Refresh");
        await(app, "the hello list", () -> ((MainActivity) app.current).peers.toString().contains("declined"));
        // The screen is still Jale's, so this hello goes to Jale.
        app.press("Send a hello");
        await(app, "Hello pending");
        assertTrue(jale.call("peers", new JSONObject()).toString().contains("\"state\":\"incoming\""));
    }

    @Test
    public void presenceEndsFromTheNotificationAndWhenTheWindowRunsOut() throws Exception {
        Person leyla = Person.visible("online-leyla@example.org");
        AppDriver app = visibleOnline("online-mert@example.org");
        MainActivity main = (MainActivity) app.current;
        assertTrue(leyla.sees(main.store.chatId));
        // Taken out of app.services so the test drives this service on its own from here.
        ServiceController<? extends android.app.Service> service = app.services.remove(OnlinePresence.class);
        // The notification's CLOSE action is delivered as a start command; the service stops
        // itself and sets the mode to "off".
        service.withIntent(new Intent(context(), OnlinePresence.class).setAction("CLOSE")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("off", main.store.getPref("webMode"));
        service.destroy();
        await(app, "the server hides me", () -> !leyla.sees(main.store.chatId));

        main.store.putPref("webMode", "15m");
        // A 15-minute mode whose end time passed a second ago.
        main.store.putPref("webUntil", Long.toString(System.currentTimeMillis() / 1000 - 1));
        // A fresh service started with the expired window stops itself straight away.
        OnlinePresence expired = Robolectric.buildService(OnlinePresence.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(expired).isStoppedBySelf());
    }

    @Test
    public void theModerationJobKeepsWhatTheServerRefused() throws Exception {
        AppDriver.signIn(context(), "online-nur@example.org", "internet");
        MainActivity main = (MainActivity) AppDriver.start().current;
        // The server has no person with this id, so the report is refused.
        UpdateUtils.enqueueModeration(main.store, "report", "no-such-person", "spam");
        ModerationJob ran = runModerationJob();
        // The job asks to run again and keeps the refused report in the queue.
        assertTrue(shadowOf(ran).getIsRescheduleNeeded());
        assertTrue(queued(main));
    }
}
