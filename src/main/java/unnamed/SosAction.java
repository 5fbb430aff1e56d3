/*
 * Carries one emergency-screen action, chosen by kind, to run against an AlertController. The
 * actions are: send the pending alert after a cancel delay, cancel it, silence the alarm, join or
 * leave the mesh, open the dialer or SMS, toggle forwarding, open the companion app, or show the
 * usage hint. The pending flag, pending type, locations and press times live on the host and are
 * consumed here.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import org.quavoro.common.sos.SosHost;
import org.quavoro.meet.SosService;

public final class SosAction implements Runnable {
    public final int kind;
    public final AlertController host;

    public SosAction(AlertController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Nothing is sent unless an alert is pending and has a type.
                if (!host.pending || host.pendingType == null) return;
                TimeWindow times = host.pressTimes;
                long at = SystemClock.elapsedRealtime();
                // Sends only once three seconds have passed since the recorded end time.
                if (times.endTime < 0 || at - times.endTime < 3_000) return;
                // Clearing the times and the pending fields before sending means a repeated run
                // stops at the checks above, so one alert goes out once.
                times.startTime = -1;
                times.endTime = -1;
                EmergencyType sosType = host.pendingType;
                CoarseLocation sosLoc = host.pendingLocation, sosDeskLoc = host.pendingDeskLocation;
                host.pendingLocation = null; host.pendingDeskLocation = null; host.pendingType = null;
                host.resetCountdown();
                host.primaryButton.setEnabled(true);
                host.secondaryButton.setEnabled(true);
                // The service gets the type's ordinal as its category, plus coordinates in tenths
                // only for the locations that are known.
                if (host.canUseService()) {
                    Intent send = SosHost.buildComponentIntent(host, "SosService")
                            .setAction("sos.send")
                            .putExtra("category", sosType.ordinal());
                    if (sosLoc != null) {
                        send.putExtra("lat", sosLoc.latTenths)
                                .putExtra("lon", sosLoc.lonTenths);
                    }
                    if (sosDeskLoc != null) {
                        send.putExtra("deskLat", sosDeskLoc.latTenths)
                                .putExtra("deskLon", sosDeskLoc.lonTenths);
                    }
                    try {
                        host.startForegroundService(send);
                        host.showStatus(AuthUtil.localize("Yerel uyarı başlatılıyor.", "Starting the local alert."));
                    } catch (RuntimeException e) {
                        host.sendFallback(sosType, sosDeskLoc);
                    }
                } else {
                    host.sendFallback(sosType, sosDeskLoc);
                }
                // The hold hint is restored whichever path sent the alert.
                host.holdHint.setText(AuthUtil.localize("2 saniye basılı tutup bırakın", "Hold for 2 seconds, then release"));
                return;

            case 1:
                host.showNotice(AuthUtil.localize("Gönderim iptal edildi.", "Alert canceled."));
                host.resetCountdown();
                // The service may not be bound; the notice and countdown reset happen either way.
                SosService alertService = host.service;
                if (alertService != null) alertService.cancelAlert();
                host.refreshState();
                return;

            case 2:
                SosService alarmService = host.service;
                if (alarmService != null) {
                    // Only silences the alarm; the alert itself is left as is.
                    alarmService.alarm.stop();
                }
                host.refreshState();
                return;

            case 3:
                SosService meshService = host.service;
                // Leaves when already joined; otherwise it joins only with mesh support and
                // permissions, and else asks for setup.
                if (meshService != null && meshService.manager.active) {
                    meshService.leaveMesh();
                    host.refreshState();
                    return;
                }
                if (SosService.canUseMesh(host) && SosService.hasMeshPermissions(host)) {
                    host.joinMesh();
                } else {
                    host.requestMeshSetup(true);
                }
                return;

            case 4:
                // ACTION_DIAL only fills in 112 in the dialer; the user still places the call.
                host.openIntent(Intent.ACTION_DIAL, "tel:112");
                return;

            case 5:
                SosService forwardingService = host.service;
                // Does nothing unless joined; turning forwarding off is immediate, while turning
                // it on waits for the confirmation dialog's positive button.
                if (forwardingService != null && forwardingService.manager.active) {
                    if (forwardingService.manager.tracker.active) {
                        forwardingService.setForwarding(false);
                        host.refreshState();
                        return;
                    }
                    new AlertDialog.Builder(host)
                            .setTitle(AuthUtil.localize("Acil uyarıları aktar", "Forward emergency alerts"))
                            .setMessage(AuthUtil.localize(
                                    "Telefonunuz, geçerli yerel uyarıları ve sabit yanıtları acil ağa katılmış diğer telefonlara Bluetooth üzerinden iletir. Bu işlem pil kullanır. İstediğiniz zaman kapatabilirsiniz.",
                                    "Your phone uses Bluetooth to pass active alerts and preset replies to other phones in the emergency network. This uses battery. You can turn it off at any time."))
                            .setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null)
                            .setPositiveButton(AuthUtil.localize("Aktarımı aç", "Enable forwarding"), new DialogActionListener2(host,2))
                            .show();
                }
                return;

            case 6:
                host.openIntent(Intent.ACTION_SENDTO, "smsto:112");
                return;

            case 7:
                // Opens the companion app only when it is signed with the same key.
                if (host.getPackageManager().checkSignatures(
                        host.getPackageName(), "org.quavoro.meet")
                        == android.content.pm.PackageManager.SIGNATURE_MATCH) {
                    boolean direct = false;
                    // In state 2 it first tries the companion screen directly; if that fails or
                    // the state differs, it opens the app's launch intent, and a failure there is
                    // silently ignored.
                    if (SosHost.getSosState(host) == 2) {
                        try {
                            host.startActivity(new Intent()
                                    .setComponent(new ComponentName(
                                            "org.quavoro.meet",
                                            "org.quavoro.meet.SosCompanion")));
                            direct = true;
                        } catch (ActivityNotFoundException
                                 | SecurityException ignored) {
                            direct = false;
                        }
                    }
                    if (!direct) {
                        Intent full = host.getPackageManager()
                                .getLaunchIntentForPackage("org.quavoro.meet");
                        if (full != null) {
                            try { host.startActivity(full); } catch (ActivityNotFoundException
                                                                     | SecurityException ignored) {
                            }
                        }
                    }
                }
                return;
            default:
                // Any unknown kind only shows how to use the hold button.
                host.showStatus(AuthUtil.localize("İki saniye basılı tutup bırakın. Ardından iptal için üç saniyeniz var.", "Hold for two seconds, then release. You have three seconds to cancel."));
        }
    }
}
