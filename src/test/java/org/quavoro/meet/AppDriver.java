/*
 * Drives the app in Robolectric for the start command and the tests: registers the key store
 * stand-in, points the app at one stub server for the whole JVM, builds MainActivity the way
 * Android does, prints what a screen or dialog shows, and presses buttons by their text.
 */
package org.quavoro.meet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.quavoro.stubs.AndroidKeyStoreStub;
import org.quavoro.stubs.MeetServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public final class AppDriver {
    private static MeetServer server;
    public Activity current;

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

    public static AppDriver start() throws Exception {
        server();
        AppDriver app = new AppDriver();
        app.current = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        app.settle();
        return app;
    }

    /** Runs what the main looper has due and waits for background work to post back. */
    public void settle() {
        for (int quiet = 0, round = 0; quiet < 4 && round < 100; round++) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
            quiet = ran ? 0 : quiet + 1;
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(current.getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
                settle();
            } catch (ClassNotFoundException | ClassCastException notOurs) {
                // An alias or another app's screen is not opened here.
            }
        }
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
        found.performClick();
        settle();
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
        if (view instanceof TextView text && !(view instanceof EditText) && view.isClickable()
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
