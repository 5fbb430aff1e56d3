/*
 * Drives the app in Robolectric for the start command and the tests: registers the key store
 * stand-in, points the app at one stub server for the whole JVM, builds MainActivity the way
 * Android does, prints what a screen or dialog shows, and presses buttons by their text.
 */
package org.quavoro.meet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.quavoro.stubs.AndroidKeyStoreStub;
import org.quavoro.stubs.MeetServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;

public final class AppDriver {
    private static MeetServer server;
    public Activity current;
    /** Services the app started, by class, as Android keeps one instance of each. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<? extends Activity> controller;
    /** Screens of other apps the app opened (installer, dialer, a sibling app), in order. */
    public final List<Intent> handedOff = new ArrayList<>();

    /** Starts the stub server once and points BuildConfig.SERVER_URL at it before the app reads it. */
    public static synchronized MeetServer server() throws Exception {
        AndroidKeyStoreStub.install();
        if (server == null) {
            server = MeetServer.start(0);
            System.setProperty("meet.server", server.url());
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        }
        return server;
    }

    /** Registers email on the stub server through the app's own requests: {account, token}. */
    public static JSONObject register(String email, String channel) throws Exception {
        String base = server().url();
        ApiClient.requestJson(base, "/v1/register/email-code", new JSONObject().put("email", email), "");
        JSONObject account = ApiClient.requestJson(base, "/v1/register", new JSONObject()
                .put("login", email).put("password", "secret123").put("app", "android_meet")
                .put("adult", true).put("nickname", email.substring(0, email.indexOf('@')))
                .put("code", server.mailbox(email)), "");
        server.setChannel(email, channel);
        return account;
    }

    /**
     * Registers email and saves its session on this phone as a sign-in does once the server key
     * has passed its pin: a test begins behind that check. Returns the account id.
     */
    public static String signIn(Context c, String email, String channel) throws Exception {
        JSONObject account = register(email, channel);
        String base = server.url(), token = account.getString("token");
        String key = ApiClient.requestJson(base, "/v1/control/key", null, "").getString("key");
        ApiClient.saveSignIn(c, base, "", "", key, account.getString("account"), token,
                ApiClient.fetchLease(c, base, token));
        return account.getString("account");
    }

    /**
     * Links this phone's Bluetooth key to its signed-in direct account as "Link this installation"
     * does (DirectEnrollTask: device challenge, signature, register). That task ends at the
     * server-key pin when it refreshes the session, so the fresh lease, which now carries this
     * phone's permit, is then saved as a refresh does once the pin has passed.
     */
    public static void link(unnamed.MeetSession session) throws Exception {
        Exception pin = null;
        try { new unnamed.DirectEnrollTask(session, 1).run(); } catch (Exception refused) { pin = refused; }
        refreshLease(session.appContext);
        if (!session.isDirectReady()) throw new AssertionError("Not linked for Bluetooth", pin);
    }

    /** Fetches and saves the signed-in account's lease with the stored key, sub and bearer. */
    public static void refreshLease(Context c) throws Exception {
        android.content.SharedPreferences prefs = ApiClient.getPrefs(c, "android_meet");
        String base = server().url(), key = prefs.getString("key", ""), sub = prefs.getString("sub", "");
        String bearer = unnamed.AuthUtil.loadBearer(prefs);
        ApiClient.saveSignIn(c, base, key, sub, key, sub, bearer, ApiClient.fetchLease(c, base, bearer));
    }

    public static AppDriver start() throws Exception {
        server();
        // Android creates a bound service on demand; Robolectric is told which binder to hand out.
        Application context = RuntimeEnvironment.getApplication();
        AppDriver app = new AppDriver();
        installSigned(context.getPackageName(), "a1b2c3"); // every installed app is signed
        ServiceController<SosService> sos = Robolectric.buildService(SosService.class).create();
        app.services.put(SosService.class, sos);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, SosService.class), sos.get().onBind(null));
        app.controller = Robolectric.buildActivity(MainActivity.class).create();
        allow(app.current = app.controller.get());
        app.controller.start().resume();
        app.settle();
        return app;
    }

    /** The phone as its user set it up: the app's permissions allowed, Bluetooth and location on. */
    public static void allow(Context context) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowLocationManager location = shadowOf(context.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.simulateLocation(networkFix(41.01, 28.97));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /** A fresh network location fix at the given place. */
    public static Location networkFix(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return here;
    }

    /** Runs what the main looper has due and waits for background work to post back. */
    public void settle() {
        for (int quiet = 0, round = 0; quiet < 4 && round < 100; round++) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
            quiet = ran ? 0 : quiet + 1;
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(start.getComponent().getClassName())
                        .asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    services.put(type, service = Robolectric.buildService(type, start).create());
                    // Robolectric keeps location per context; the phone's settings hold for services too.
                    allow(service.get());
                }
                service.withIntent(start).startCommand(0, services.size());
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException | ClassCastException | NullPointerException notOurs) {
                // Only the app's own services are started here.
            }
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(current.getPackageName()))) handedOff.add(next);
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(current.getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, next).create();
                allow(current = controller.get());
                controller.start().postCreate(null).resume().visible();
                settle();
            } catch (ClassNotFoundException | ClassCastException notOurs) {
                // An alias or another app's screen is not opened here.
            }
        }
    }

    /**
     * Records pkg as installed on this phone and signed by the certificate with these hex bytes,
     * as Android reports an installed app's signers.
     */
    public static PackageInfo installSigned(String pkg, String certificateHex) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (shadowOf(pm).getInternalMutablePackageInfo(pkg) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(pm).installPackage(info);
        }
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(pkg);
        info.signatures = new Signature[] {new Signature(certificateHex)};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        return info;
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts, inputs, switches and [buttons] of the dialog on top, else of the screen, in order. */
    public String screen() {
        List<String> lines = new ArrayList<>();
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : current.getWindow().getDecorView();
        collect(root, lines);
        if (ShadowToast.getLatestToast() != null) lines.add("(toast) " + ShadowToast.getTextOfLatestToast());
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) {
            String value = text.getText().toString().trim();
            if (text instanceof EditText) lines.add("<" + text.getHint() + ": " + value + ">");
            else if (text instanceof CompoundButton box) lines.add((box.isChecked() ? "(on) " : "(off) ") + value);
            else if (text instanceof Button) { if (!value.isEmpty()) lines.add("[" + value + "]"); }
            else if (!value.isEmpty()) lines.add(value);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }

    /** Clicks the visible button, switch or text whose text is label, on the dialog if one is up. */
    public void press(String label) {
        Dialog dialog = dialog();
        View found = find(dialog != null ? dialog.getWindow().getDecorView()
                : current.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("No \"" + label + "\" on:\n" + screen());
        ShadowToast.reset();
        LocaleList locales = current.getSystemService(LocaleManager.class).getApplicationLocales();
        if (found.getParent() instanceof AbsListView list) {
            int position = list.getPositionForView(found);
            list.performItemClick(found, position, list.getItemIdAtPosition(position));
        } else {
            found.performClick();
        }
        settle();
        // Android recreates its activities when the app's language changes.
        if (!locales.equals(current.getSystemService(LocaleManager.class).getApplicationLocales())
                && controller.get() == current) {
            current = controller.recreate().get();
            settle();
        }
    }

    public void type(String hint, String value) {
        Dialog dialog = dialog();
        View found = findInput(dialog != null ? dialog.getWindow().getDecorView()
                : current.getWindow().getDecorView(), hint);
        if (found == null) throw new AssertionError("No input \"" + hint + "\" on:\n" + screen());
        ((EditText) found).setText(value);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView text && !(view instanceof EditText)
                && (view.isClickable() || view.getParent() instanceof AbsListView)
                && text.getText().toString().trim().equals(label)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findInput(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText text && hint.equals(String.valueOf(text.getHint()))) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findInput(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
