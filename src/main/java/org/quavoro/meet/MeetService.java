/*
 * Foreground service that keeps an ongoing notification up while the shared MeetSession runs
 * Bluetooth discovery. onStartCommand fetches the session, handles the "CLOSE" action sent by the
 * notification's button, enters the foreground and starts discovery and the refresh loop. The
 * refresh PeriodicTask runs on the main looper and is rescheduled through scheduleRefresh.
 * stopVisibility and onDestroy both cancel the pending refresh and reset the session, so no
 * refresh runs after the service ends.
 */
package org.quavoro.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.SystemClock;

import unnamed.AuthUtil;
import unnamed.MeetSession;
import unnamed.PeriodicTask;
import unnamed.ServiceTask;
import unnamed.UpdateUtils;

/** Foreground service that keeps the profile visible over Bluetooth. */
public final class MeetService extends Service {
    /**
     * All refresh runs are posted to the main looper, so they run one at a time alongside the
     * lifecycle callbacks.
     */
    public final android.os.Handler uiThread =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public final PeriodicTask refresh = new PeriodicTask(this, 1);
    public MeetSession boundSession;
    public long endElapsed;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(UpdateUtils.localizedContext(base));
    }

    public IBinder onBind(Intent ignored) {
        return null;
    }

    /**
     * Schedules the next refresh after the smallest of requestedDelay, the wall-clock time left in
     * the session and the monotonic time until endElapsed, each at least 1 ms. For example, a
     * 30000 ms request, 5000 ms left on the clock and 8000 ms left monotonic give 5000 ms, and a
     * deadline already past gives 1 ms. Removing the old callback first keeps a single refresh
     * pending. boundSession must already be set, which onStartCommand does.
     */
    public void scheduleRefresh(long requestedDelay) {
        uiThread.removeCallbacks(refresh);
        long untilClock = Math.max(1, boundSession.getUntil() -
                System.currentTimeMillis());
        long untilMonotonic = Math.max(1, endElapsed -
                SystemClock.elapsedRealtime());
        uiThread.postDelayed(refresh, Math.min(requestedDelay, Math.min(
                untilClock, untilMonotonic
        )));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Fetched again on every start, so a CLOSE also acts on the current session.
        boundSession = MeetSession.get(this);
        // CLOSE is handled before the foreground notification is built, so the stop button does
        // not bring the notification back.
        if (intent != null && "CLOSE".equals(intent.getAction())) {
            stopVisibility();
            return START_NOT_STICKY;
        }
        NotificationManager notifications =
                getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                "meet-visible",
                AuthUtil.localize("Tanışma görünürlüğü", "Dating visibility"),
                NotificationManager.IMPORTANCE_LOW
        ));
        // Request codes 10 and 11 keep the two PendingIntents from replacing each other.
        PendingIntent stop = PendingIntent.getService(
                this,
                10,
                new Intent(this, MeetService.class).setAction("CLOSE"),
                PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent open = PendingIntent.getActivity(
                this,
                11,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE
        );
        Notification notice = new Notification.Builder(this, "meet-visible")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(AuthUtil.localize(
                        "Bluetooth görünürlüğü açık",
                        "You're visible over Bluetooth"
                ))
                .setContentText(boundSession.isFlagSet("extendedDiscovery") ?
                        AuthUtil.localize(
                                "Profiliniz izinli Bluetooth aktarımıyla da görülebilir.",
                                "Your profile can also be seen through opted-in Bluetooth phones."
                        ) :
                        AuthUtil.localize(
                                "Yakındaki pilotlar profilinizi görebilir.",
                                "Pilot members nearby can see your profile."
                        ))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(0, AuthUtil.localize("Kapat", "Close"), stop).build();
        try {
            // Any exception from here on, whether from startForeground or from discovery, is
            // recorded on the session as Bluetooth being unavailable and stops the service.
            startForeground(311, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            // Checked only after startForeground, so the service has entered the foreground even
            // when it stops right away.
            if (!boundSession.isDiscoverable()) {
                stopVisibility();
                return START_NOT_STICKY;
            }
            boundSession.service = new ServiceTask(this, 1);
            boundSession.startDiscovery();
            uiThread.removeCallbacks(refresh);
            // Runs the first refresh at once instead of waiting for a delay.
            refresh.run();
            // With START_STICKY, the system may restart the service with a null intent after
            // killing it, and that path starts discovery again.
            return START_STICKY;
        } catch (Exception e) {
            boundSession.lastError = AuthUtil.localize(
                    "Bluetooth kullanılamıyor",
                    "Bluetooth is unavailable"
            );
            stopVisibility();
            return START_NOT_STICKY;
        }
    }

    /**
     * Sets the session's visibility to "off" and resets it before stopSelf; onDestroy, which
     * follows, resets it a second time.
     */
    public void stopVisibility() {
        uiThread.removeCallbacks(refresh);
        if (boundSession != null) {
            boundSession.setVisibility("off");
            boundSession.reset();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        uiThread.removeCallbacks(refresh);
        if (boundSession != null) {
            // Drops the ServiceTask assigned at start, so the session no longer refers to this
            // service.
            boundSession.service = null;
            boundSession.reset();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
