/*
 * Foreground service that keeps the user visible by approximate location while web mode is on. The
 * web mode is stored in session prefs and read by isWebVisible, which also requires an "internet"
 * subscription and the coarse-location permission. Refresh runs on the main looper through
 * PeriodicTask, and background dispatches go to a single-thread worker. onDestroy turns web mode
 * off, cancels the signal if one is set, and queues a final dispatch before shutting the worker
 * down.
 */
package org.quavoro.meet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.os.IBinder;

import unnamed.AuthUtil;
import unnamed.DispatchRunnable;
import unnamed.MeetSession;
import unnamed.PeriodicTask;
import unnamed.UpdateUtils;

/** Foreground service for visibility by approximate location. */
public final class OnlinePresence extends Service {
    public static final int NO_FLAGS = 0;
    public final android.os.Handler uiThread =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single thread runs submitted tasks in order. The shutdown in onDestroy still lets tasks
     * already queued, including the final dispatch, finish.
     */
    public final java.util.concurrent.ExecutorService worker =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    public final PeriodicTask refresh = new PeriodicTask(this, 2);
    public CancellationSignal cancel;
    public MeetSession boundSession;

    /**
     * True for webMode "always", or for "15m" while webUntil, in seconds, is still in the future.
     * For example, webUntil "100" means 100000 ms after the epoch, so the result is false. A
     * missing subscription, a missing permission, or an unparseable webUntil also gives false.
     */
    public boolean isWebVisible() {
        if (boundSession != null &&
                boundSession.matchesSubscription("internet") &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            if (boundSession.getPref("webMode").equals("always")) {
                return true;
            }
            try {
                if (boundSession.getPref("webMode").equals("15m") &&
                        Long.parseLong(boundSession.getPref("webUntil")) *
                                1000 > System.currentTimeMillis()) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // An unreadable expiry counts as not visible.
            }
        }
        return false;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(UpdateUtils.localizedContext(base));
    }

    public IBinder onBind(Intent ignored) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int ignored) {
        if (boundSession == null) {
            boundSession = MeetSession.get(this);
        }
        NotificationManager notifications =
                getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                "web-presence",
                AuthUtil.localize(
                        "Yaklaşık konumla görünürlük",
                        "Visibility by approximate location"
                ),
                NotificationManager.IMPORTANCE_LOW
        ));
        PendingIntent close = PendingIntent.getService(
                this,
                61,
                new Intent(this, OnlinePresence.class).setAction("CLOSE"),
                PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent open = PendingIntent.getActivity(
                this,
                62,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE
        );
        final Notification notice = new Notification.Builder(this, "web-presence")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(AuthUtil.localize(
                        "İnternet görünürlüğü açık",
                        "You're visible online"
                ))
                .setContentText(AuthUtil.localize(
                        "Yalnızca yaklaşık bölgeniz paylaşılır.",
                        "Only your approximate area is shared."
                )).setContentIntent(open)
                .setOngoing(true).addAction(
                0,
                AuthUtil.localize("Kapat", "Close"),
                close
        ).build();
        // The service enters the foreground on every start, including a CLOSE start, before the
        // action is examined.
        startForeground(312, notice);
        if (intent != null && "CLOSE".equals(intent.getAction())) {
            // CLOSE only changes the pref here; the service keeps running and still runs a refresh
            // below.
            boundSession.putPref("webMode", "off");
        }
        uiThread.removeCallbacks(refresh);
        refresh.run();
        // START_NOT_STICKY: the service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes every pending callback and message on this handler, not only refresh.
        uiThread.removeCallbacksAndMessages(null);
        if (cancel != null) {
            cancel.cancel();
        }
        if (boundSession != null) {
            boundSession.putPref("webMode", "off");
            boundSession.putPref("webUntil", "0");
            // Queued before shutdown, which still runs tasks that were already submitted.
            worker.execute(new DispatchRunnable(this, boundSession, 9));
        }
        worker.shutdown();
        super.onDestroy();
    }
}
