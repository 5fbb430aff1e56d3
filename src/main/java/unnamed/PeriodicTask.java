/*
 * One Runnable serves five periodic loops, picked by kind, and each loop casts target to its own
 * component. Kind 0 keeps the MainActivity screen consistent with account and Bluetooth state, 1
 * drives MeetService discovery, 2 refreshes OnlinePresence location, 3 polls an AlertController,
 * and any other kind advances the SosService alert. Most branches repost this same instance on a
 * handler, so a loop stops simply by not reposting. The kind must match the target's class, or the
 * cast throws ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.WeakHashMap;

import org.quavoro.common.sos.SosHost;
import org.quavoro.meet.MainActivity;
import org.quavoro.meet.MeetService;
import org.quavoro.meet.OnlinePresence;
import org.quavoro.meet.SosService;

public final class PeriodicTask implements Runnable {
    public final int kind;
    public final ContextWrapper target;

    public PeriodicTask(ContextWrapper target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        boolean alive = true;
        long defaultDelay = 45000;
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // The loop runs and reposts itself only while the activity is resumed; the first
                // tick after that ends it.
                if (activity.resumed) {
                    ScreenTask task = new ScreenTask(activity, 6);
                    WeakHashMap prompts = ApiClient.subscriptionPrompts;
                    ApiClient.refreshLeaseIfDue(activity);
                    // A stored bearer token plus a subscription_required denial means the account
                    // needs a subscription prompt.
                    if (!AuthUtil.loadBearer(ApiClient.getPrefs(activity, "android_meet")).isEmpty() && "subscription_required".equals(ApiClient.getDenialReason(activity))) {
                        String account = ApiClient.getAccountSub(activity);
                        // prompts remembers which account was shown for each activity, so the
                        // dialog appears once per account and only while the window has focus; as
                        // a WeakHashMap it does not keep finished activities alive.
                        if (!account.isEmpty() && !account.equals(prompts.get(activity)) && activity.hasWindowFocus()) {
                            prompts.put(activity, account);
                            ApiClient.showAccountStatus(activity, task, true);
                        }
                    } else {
                        // When the denial no longer applies, the remembered account is forgotten
                        // and any open account dialog is dismissed, so a later denial prompts
                        // again.
                        prompts.remove(activity);
                        WeakReference<AlertDialog> reference = ApiClient.accountDialogs.remove(activity);
                        AlertDialog alertDialog = reference == null ? null : reference.get();
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                    if (activity.screen.equals("home")) {
                        // A change in lease validity redraws home; while unlinked, home is also
                        // redrawn on every tick as long as a link code is set.
                        if (activity.linked == ApiClient.hasValidLease(activity)) {
                            if (!activity.linked) {
                                if (!activity.linkCode.equals("")) {
                                    activity.showHome();
                                }
                            }
                        } else {
                            activity.showHome();
                        }
                    }
                    // Each check below sends the user home when the current screen's prerequisite
                    // is gone; several of them can fire in the same tick.
                    if ((activity.screen.equals("home") || activity.screen.equals("direct")) && activity.mode != activity.resolveMode()) {
                        activity.showHome();
                    }
                    if (activity.screen.equals("settings") && !MeetSession.isPilot(activity)) {
                        activity.showHome();
                    }
                    if ((activity.screen.equals("online") || (activity.screen.equals("thread") && activity.inThread)) && !activity.store.matchesSubscription("internet")) {
                        activity.showHome();
                    }
                    if ((activity.screen.equals("direct") || activity.screen.equals("bluetooth-options") || (activity.screen.equals("thread") && !activity.inThread)) && !activity.store.isDirectReady()) {
                        activity.showHome();
                    }
                    if (activity.screen.equals("profile") && !activity.store.hasInternetOrDirect()) {
                        activity.showHome();
                    }
                    // Online views refresh when no request is running and more than 9 s have
                    // passed since lastRefresh, so with a 2.5 s tick a refresh starts at most on
                    // the fourth tick after the last one.
                    if ((activity.screen.equals("online") || (activity.screen.equals("thread") && activity.inThread)) && !activity.requestBusy && System.currentTimeMillis() - activity.lastRefresh > 9000) {
                        activity.startOnlineRefresh();
                    }
                    // The direct panel is redrawn only when its computed state key differs from
                    // the one it was drawn with.
                    if (activity.screen.equals("direct") && !activity.requestBusy && !activity.computeStateKey().equals(activity.stateKey)) {
                        activity.showBluetoothPanel();
                    }
                    if (activity.screen.equals("bluetooth-options") && !activity.requestBusy && activity.relayEnabled != activity.store.isActive()) {
                        activity.showBluetoothOptions();
                    }
                    if (activity.screen.equals("thread") && !activity.inThread && !activity.requestBusy) {
                        DirectMeshSession session = activity.store.session;
                        if (session != null) {
                            String state = session.stateOf(activity.peerId);
                            // A blocked or declined peer, or a peer with no state that is no
                            // longer visible, sends the thread back to the Bluetooth panel; any
                            // other state change redraws the thread.
                            if (state.equals("blocked") || state.equals("declined") || (state.isEmpty() && !activity.store.isVisible(activity.peerId))) {
                                activity.showBluetoothPanel();
                            } else if (!activity.lastState.equals(state)) {
                                activity.showThread();
                            }
                        }
                    }
                    // Waits 2500 ms between ticks while the activity stays resumed.
                    activity.mainHandler.postDelayed(this, 2500);
                    return;
                }
                return;
            case 1:  {
                // elapsedRealtime is monotonic, so the 300000 ms lease deadline is unaffected by
                // wall-clock changes; at 1,000,000 the next refresh falls due at 1,300,000.
                long uptimeMillis = SystemClock.elapsedRealtime();
                MeetService service = (MeetService) target;
                if (uptimeMillis >= service.endElapsed) {
                    service.endElapsed = uptimeMillis + 300000;
                    ApiClient.refreshLeaseIfDue(service);
                }
                MeetSession chat = service.boundSession;
                if (chat == null || !chat.isDiscoverable()) {
                    // The notice needs an expiry that is neither 0 nor Long.MAX_VALUE, that has
                    // already passed, and a valid lease; visibility stops in every case.
                    MeetSession expired = service.boundSession;
                    // tell the user once the visibility period has run out
                    if (expired != null && expired.getUntil() != 0L && service.boundSession.getUntil() != Long.MAX_VALUE
                            && service.boundSession.getUntil() <= System.currentTimeMillis() && ApiClient.hasValidLease(service)) {
                        // Any failure while building or posting the notification is swallowed, so
                        // stopVisibility below still runs; the notification is posted only when
                        // POST_NOTIFICATIONS is granted.
                        try {
                            NotificationManager manager = service.getSystemService(NotificationManager.class);
                            manager.createNotificationChannel(new NotificationChannel("meet-expired", AuthUtil.localize("G\u00f6r\u00fcn\u00fcrl\u00fck s\u00fcresi", "Visibility period"), NotificationManager.IMPORTANCE_DEFAULT));
                            PendingIntent contentIntent = PendingIntent.getActivity(service, 12, new Intent(service, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                            Notification notification = new Notification.Builder(service, "meet-expired").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(AuthUtil.localize("G\u00f6r\u00fcn\u00fcrl\u00fc\u011f\u00fcn\u00fcz sona erdi", "Your visibility period has ended")).setContentText(AuthUtil.localize("15 dakikal\u0131k Bluetooth g\u00f6r\u00fcn\u00fcrl\u00fc\u011f\u00fc kapand\u0131. Yeniden a\u00e7mak i\u00e7in dokunun.", "Your 15 minutes of Bluetooth visibility have ended. Tap to turn it on again.")).setAutoCancel(true).setContentIntent(contentIntent).build();
                            if (service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                                manager.notify(312, notification);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    service.stopVisibility();
                    return;
                }
                // If discovery fails to start, visibility ends and so does the loop, since nothing
                // is rescheduled on this path.
                try {
                    service.boundSession.startDiscovery();
                } catch (Exception e) {
                    service.stopVisibility();
                    return;
                }
                DirectMeshSession mesh = service.boundSession.session;
                if (mesh != null) {
                    mesh.refreshRelays();
                    // Circuits are refreshed only while the mesh runs and its permit has not
                    // expired.
                    if (mesh.running && System.currentTimeMillis() < mesh.permitExpiry) {
                        mesh.circuitManager.refresh();
                    }
                }
                BleScanner scanner = service.boundSession.discovery;
                // poll faster while peers are in range
                service.scheduleRefresh(scanner != null && !scanner.activePeers().isEmpty() ? 5000L : defaultDelay);
                return;
            }
            case 2:  {
                OnlinePresence presence = (OnlinePresence) target;
                Handler handler = presence.uiThread;
                // Once the web presence is no longer visible, the service stops and the loop is
                // not reposted.
                if (!presence.isWebVisible()) {
                    presence.stopSelf();
                    return;
                }
                ApiClient.refreshLeaseIfDue(presence);
                // Reposting before the location request keeps the 45 s loop going through the
                // early returns below.
                handler.postDelayed(this, 45000);
                try {
                    LocationManager locationManager = presence.getSystemService(LocationManager.class);
                    if (locationManager.isProviderEnabled("network")) {
                        // The signal is stored on presence and handed to a CancelTask posted 14 s
                        // later, well inside the 45 s period; LocationConsumer receives the result
                        // along with this task.
                        CancellationSignal signal = new CancellationSignal();
                        presence.cancel = signal;
                        handler.postDelayed(new CancelTask(signal, 1), 14000);
                        locationManager.getCurrentLocation("network", signal, presence.getMainExecutor(), new LocationConsumer(this));
                        return;
                    }
                    return;
                } catch (SecurityException e) {
                    presence.stopSelf();
                    return;
                }
            }
            case 3:  {
                AlertController controller = (AlertController) target;
                controller.poll();
                // Clearing controller.polling during poll ends the 750 ms loop.
                if (controller.polling) {
                    controller.handler.postDelayed(this, 750);
                }
                return;
            }
            default:  {
                SosService service = (SosService) target;
                // Nothing happens without an alert, and this branch never reposts itself.
                if (service.alert != null) {
                    if (!SosHost.isSosAvailable(service)) {
                        service.cancelAlert();
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    SessionManager manager = service.manager;
                    PacketDraft current = manager.current;
                    // alive records whether a session existed before pruning, so the expiry
                    // message is set only when this prune closed it; a session created at 0 and
                    // pruned at 120000 is one such case.
                    if (current == null) {
                        alive = false;
                    }
                    manager.prune(currentTimeMillis);
                    int index = 0;
                    // Looping over a copied key array keeps the loop unaffected if resend changes
                    // waiting; ids whose session has been pruned are resent.
                    Object[] array = new ArrayList(service.waiting.keySet()).toArray();
                    int count = array.length;
                    while (index < count) {
                        UUID id = (UUID) array[index];
                        if (!service.manager.sessions.containsKey(id)) {
                            service.resend(id);
                        }
                        index += 1;
                    }
                    for (String key : service.prefs.getAll().keySet()) {
                        // Preference keys starting with seen. hold an expiry time; those at or
                        // before now are removed, each with its own apply().
                        if (key.startsWith("seen.") && service.prefs.getLong(key, 0) <= currentTimeMillis) {
                            service.prefs.edit().remove(key).apply();
                        }
                    }
                    if (alive && service.manager.current == null) {
                        service.statusMessage = AuthUtil.localize("Uyar\u0131n\u0131n s\u00fcresi doldu.", "Alert expired.");
                    }
                    // The service shuts down entirely when it is not active, or when the manager
                    // is active but relaying has stopped.
                    if (!SosService.isActive(service) || (service.manager.active && !SosService.isRelaying(service))) {
                        service.resetAlert();
                        service.stopWatch();
                        service.silenceAlarm();
                        service.stopSelf();
                        return;
                    }
                    // An active manager or an unconnected current session finishes the attempt and
                    // sends pending data; otherwise a new attempt begins.
                    if (manager.active || manager.hasSession()) {
                        service.endAttempt();
                        service.sendPending(currentTimeMillis);
                        service.flush();
                        return;
                    } else {
                        service.beginAttempt();
                        return;
                    }
                }
                return;
            }
        }
    }
}
