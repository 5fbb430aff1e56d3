/*
 * The running SOS screen, built in code like MainActivity. The red button is held for two seconds
 * and released (by touch through SendTouchListener or by key through SelectKeyListener); the alert
 * then waits three seconds for a cancel before SosAction 0 sends it, through SosService when the
 * emergency network can be used and otherwise as a desk report alone. An approximate location is
 * taken only while its switch is on, and a fix older than ten minutes is not sent. The screen binds
 * SosService for as long as it exists and redraws from it: our alert, the desk report, network
 * membership and forwarding, and the alerts heard from nearby phones with their reply buttons. A
 * 750 ms poll (PeriodicTask kind 3) runs while a hold, countdown, location request or alert is
 * under way.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.quavoro.common.sos.SosHost;
import org.quavoro.meet.SosService;

public class AlertController extends Activity {
    /** Bound service, or null; set and cleared by SosServiceConnection. */
    public SosService service;
    /** Signal of the location request in flight; a late fix or timeout for another one is ignored. */
    public CancellationSignal pendingSignal;
    /** True between onStart and onStop; fixes arriving outside it are dropped. */
    public boolean enabled;
    /** Latest fix and its elapsed-realtime time in ns (set by ClickHandler kind 2). */
    public CoarseLocation coarseLocation;
    public long fixTime;
    /** An alert is counting down to be sent, with its type and the two locations it will carry. */
    public boolean pending;
    public EmergencyType pendingType;
    public CoarseLocation pendingLocation;
    public CoarseLocation pendingDeskLocation;
    /** Hold start and release, elapsedRealtime ms; -1 when unset. */
    public final TimeWindow pressTimes = new TimeWindow();
    /** The hold button and the network button, both disabled during the countdown. */
    public Button primaryButton;
    public Button secondaryButton;
    public Button cancelButton;
    public TextView holdHint;
    public TextView statusView;
    public TextView serviceView;
    public Spinner typePicker;
    public Switch locationSwitch;
    public LinearLayout content;
    /** Rebuilt by refreshState only when what it shows has changed, so its buttons stay usable. */
    public LinearLayout details;
    public String detailsKey = "";
    public boolean polling;
    /** The poll also runs until this elapsedRealtime, so a service just asked to start is seen. */
    public long awakeUntil;
    /** Join once the Bluetooth setup asked for by requestMeshSetup is done. */
    public boolean joinAfterSetup;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PeriodicTask poller = new PeriodicTask(this, 3);
    public final SosServiceConnection connection = new SosServiceConnection(this);

    public AlertController() {
        pressTimes.startTime = -1L;
        pressTimes.endTime = -1L;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(UpdateUtils.localizedContext(base));
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFFF6F8F3);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(21), dp(22), dp(21), dp(35));
        scroll.addView(content);
        setContentView(scroll);
        TextView heading = addText(content, AuthUtil.localize("Acil durum · 112", "Emergency · 112"), 29);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        statusView = addText(content, "", 15);
        addText(content, AuthUtil.localize("Durum türü", "Kind of emergency"), 15);
        typePicker = new Spinner(this);
        ArrayAdapter<EmergencyType> types = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, EmergencyType.values());
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typePicker.setAdapter(types);
        content.addView(typePicker);
        locationSwitch = new Switch(this);
        locationSwitch.setText(AuthUtil.localize("Yaklaşık konumumu paylaş", "Share my approximate location"));
        locationSwitch.setTextSize(16f);
        locationSwitch.setTextColor(0xFF123C38);
        locationSwitch.setPadding(0, dp(7), 0, dp(7));
        locationSwitch.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
        content.addView(locationSwitch);
        primaryButton = addButton(content, AuthUtil.localize("SOS gönder", "Send SOS"), null, 0xFFAD2635, 0xFFFFFFFF);
        primaryButton.setTextSize(24f);
        primaryButton.setMinHeight(dp(96));
        primaryButton.setOnTouchListener(new SendTouchListener(this));
        primaryButton.setOnKeyListener(new SelectKeyListener(this));
        holdHint = addText(content, holdText(), 15);
        cancelButton = addButton(content, AuthUtil.localize("İptal et", "Cancel"), new SosAction(this, 1), 0xFF123C38, 0xFFFFFFFF);
        serviceView = addText(content, "", 15);
        addButton(content, AuthUtil.localize("112'yi ara", "Call 112"), new SosAction(this, 4), 0xFFE2EEEA, 0xFF123C38);
        addButton(content, AuthUtil.localize("112'ye SMS yaz", "Text 112"), new SosAction(this, 6), 0xFFE2EEEA, 0xFF123C38);
        secondaryButton = addButton(content, "", new SosAction(this, 3), 0xFFE2EEEA, 0xFF123C38);
        details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        content.addView(details);
        // Meet is the companion itself, so only other apps offer to open it.
        if (!"org.quavoro.meet".equals(getPackageName())) {
            addButton(content, AuthUtil.localize("Meet'teki SOS'u aç", "Open SOS in Meet"), new SosAction(this, 7), 0xFFE2EEEA, 0xFF123C38);
        }
        addText(content, AuthUtil.localize(
                "Uyarı, Bluetooth ile yakındaki telefonlara ve konumunuzu paylaşırsanız acil masasına gider. 112'yi sizin yerinize aramaz.",
                "The alert goes to nearby phones over Bluetooth and, if you share your location, to the emergency desk. It does not call 112 for you."), 13);
        bindService(SosHost.buildComponentIntent(this, "SosService"), connection, BIND_AUTO_CREATE);
        refreshState();
    }

    @Override
    public void onStart() {
        super.onStart();
        enabled = true;
        refreshState();
        startPolling();
    }

    @Override
    public void onStop() {
        // A countdown already started still runs to its end, so leaving the screen does not
        // cancel an alert.
        enabled = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        polling = false;
        handler.removeCallbacksAndMessages(null);
        if (pendingSignal != null) pendingSignal.cancel();
        pendingSignal = null;
        unbindService(connection);
        service = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        boolean granted = results.length > 0;
        for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        if (request == 22) {
            if (granted) {
                onLocationPermissionGranted();
            } else {
                locationSwitch.setChecked(false);
                showStatus(AuthUtil.localize("Konum izni verilmedi; uyarı konumsuz gider.", "Location permission denied; the alert goes without a location."));
            }
        } else if (request == 23) {
            if (granted) requestMeshSetup(joinAfterSetup);
            else showStatus(AuthUtil.localize("Yakındaki cihazlar izni verilmedi.", "Nearby devices permission denied."));
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 24 && joinAfterSetup && SosService.canUseMesh(this) && SosService.hasMeshPermissions(this)) {
            joinMesh();
        }
    }

    /** Key down or touch down on the hold button. */
    public void press() {
        if (pending) return;
        pressTimes.startTime = SystemClock.elapsedRealtime();
        pressTimes.endTime = -1L;
        holdHint.setText(AuthUtil.localize("Basılı tutun…", "Keep holding…"));
        startPolling();
    }

    /**
     * Key up, or touch up inside the button. A hold under two seconds only shows the usage hint;
     * a longer one starts the three-second countdown that SosAction 0 ends.
     */
    public void release() {
        long now = SystemClock.elapsedRealtime();
        TimeWindow times = pressTimes;
        if (pending || times.startTime < 0) return;
        if (!isAvailable()) {
            resetCountdown();
            showUnavailable();
            return;
        }
        if (now - times.startTime < 2000) {
            resetCountdown();
            new SosAction(this, 8).run();
            return;
        }
        pending = true;
        pendingType = (EmergencyType) typePicker.getSelectedItem();
        CoarseLocation location = freshLocation();
        pendingLocation = location;
        pendingDeskLocation = location;
        times.endTime = now;
        primaryButton.setEnabled(false);
        secondaryButton.setEnabled(false);
        holdHint.setText(AuthUtil.localize("Üç saniye içinde gönderilecek. Durdurmak için İptal'e dokunun.",
                "Sending in three seconds. Tap Cancel to stop it."));
        refreshState();
        startPolling();
    }

    /** Clears the countdown and the hold, and gives the buttons back. */
    public void resetCountdown() {
        pending = false;
        pendingType = null;
        pendingLocation = null;
        pendingDeskLocation = null;
        pressTimes.startTime = -1L;
        pressTimes.endTime = -1L;
        primaryButton.setEnabled(true);
        secondaryButton.setEnabled(true);
        holdHint.setText(holdText());
    }

    /** One 750 ms tick: advances the countdown and hint, redraws, and ends the loop when idle. */
    public void poll() {
        long now = SystemClock.elapsedRealtime();
        if (pending) {
            new SosAction(this, 0).run();
            if (!pending) awakeUntil = now + 5000;
        } else if (pressTimes.startTime >= 0 && now - pressTimes.startTime >= 2000) {
            holdHint.setText(AuthUtil.localize("Göndermek için bırakın.", "Release to send."));
        }
        refreshState();
        boolean holding = !pending && pressTimes.startTime >= 0 && now - pressTimes.startTime < 2000;
        // A countdown runs on while the screen is away; the rest only while it is shown.
        polling = pending || enabled && (holding || now < awakeUntil || isLocating()
                || (service != null && SosService.isActive(service)));
    }

    /** Redraws the status lines and buttons from the countdown and the bound service. */
    public void refreshState() {
        if (content == null) return;
        SosService svc = service;
        boolean ownAlert = svc != null && (svc.manager.current != null || svc.deskReport.isActive());
        cancelButton.setVisibility(pending || ownAlert ? android.view.View.VISIBLE : android.view.View.GONE);
        if (pending) {
            long left = Math.max(0, 3000 - (SystemClock.elapsedRealtime() - pressTimes.endTime));
            cancelButton.setText(AuthUtil.localize("İptal et", "Cancel") + " (" + ((left + 999) / 1000) + ")");
        } else {
            cancelButton.setText(AuthUtil.localize("Uyarımı iptal et", "Cancel my alert"));
        }
        boolean joined = svc != null && svc.manager.active;
        secondaryButton.setText(joined ? AuthUtil.localize("Acil ağdan ayrıl", "Leave the emergency network")
                : AuthUtil.localize("Acil ağa katıl", "Join the emergency network"));
        StringBuilder lines = new StringBuilder(locationLine());
        if (svc != null) {
            if (svc.statusMessage != null && !svc.statusMessage.isEmpty()) lines.append('\n').append(svc.statusMessage);
            String desk = deskLine(svc.deskReport);
            if (!desk.isEmpty()) lines.append('\n').append(desk);
        }
        serviceView.setText(lines);
        StringBuilder key = new StringBuilder();
        boolean forwarding = joined && svc.manager.tracker.active;
        boolean ringing = svc != null && svc.alarm != null && svc.alarm.isPlaying();
        key.append(joined).append(forwarding).append(ringing);
        if (joined) {
            for (Object value : svc.manager.sessions.values()) {
                PacketDraft draft = (PacketDraft) value;
                key.append(draft.id).append(draft.status);
            }
        }
        if (key.toString().equals(detailsKey)) return;
        detailsKey = key.toString();
        details.removeAllViews();
        if (ringing) {
            addButton(details, AuthUtil.localize("Alarmı sustur", "Silence the alarm"), new SosAction(this, 2), 0xFF123C38, 0xFFFFFFFF);
        }
        if (!joined) return;
        addButton(details, forwarding ? AuthUtil.localize("Uyarı aktarımı: açık (kapat)", "Alert forwarding is on · Turn off")
                : AuthUtil.localize("Uyarı aktarımı: kapalı (aç)", "Alert forwarding is off · Turn on"),
                new SosAction(this, 5), 0xFFE2EEEA, 0xFF123C38);
        TextView heading = addText(details, AuthUtil.localize("Yakındaki uyarılar", "Alerts nearby"), 21);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (svc.manager.sessions.isEmpty()) {
            addText(details, AuthUtil.localize("Şu an yakında uyarı yok.", "No alerts nearby right now."), 15);
        }
        for (Object value : svc.manager.sessions.values()) {
            PacketDraft draft = (PacketDraft) value;
            String where = draft.location == null ? AuthUtil.localize("konum yok", "no location")
                    : String.format(Locale.ROOT, "≈ %.1f, %.1f", draft.location.latTenths / 10.0, draft.location.lonTenths / 10.0);
            addText(details, draft.category + " · " + where + " · "
                    + AuthUtil.localize("yanıtınız: ", "your reply: ") + AuthUtil.localize(draft.status.labelTr, draft.status.labelEn), 15);
            for (EventStatus status : new EventStatus[]{EventStatus.SEEN, EventStatus.CALLING}) {
                if (status.ordinal() > draft.status.ordinal()) {
                    addButton(details, AuthUtil.localize(status.labelTr, status.labelEn), new UiTask3(this, draft, status, 10), 0xFFE2EEEA, 0xFF123C38);
                }
            }
        }
    }

    public boolean isLocationWanted() {
        return locationSwitch != null && locationSwitch.isChecked();
    }

    public boolean isAvailable() {
        return SosHost.isSosAvailable(this);
    }

    public void showUnavailable() {
        showStatus(AuthUtil.localize("Acil durum uyarısı bu uygulamadan gönderilemiyor. 112'yi arayın.",
                "Emergency alerts can't be sent from this app. Call 112."));
    }

    public void showStatus(String text) {
        statusView.setText(text);
    }

    public void showNotice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** The local alert needs SOS here, Bluetooth LE that is on, and the Nearby devices permissions. */
    public boolean canUseService() {
        return isAvailable() && SosService.canUseMesh(this) && SosService.hasMeshPermissions(this);
    }

    /**
     * Without the local alert only the desk report is left. It runs on the bound service and needs
     * a location; with neither, the user is told to call 112.
     */
    public void sendFallback(EmergencyType type, CoarseLocation deskLocation) {
        SosService svc = service;
        if (svc != null && deskLocation != null) {
            svc.deskReport.start(System.currentTimeMillis(), type, deskLocation);
            showStatus(AuthUtil.localize("Bluetooth kullanılamıyor; uyarı yalnız acil masasına gidiyor. Yapabiliyorsanız 112'yi arayın.",
                    "Bluetooth can't be used, so the alert goes only to the emergency desk. Call 112 if you can."));
        } else {
            showStatus(AuthUtil.localize("Uyarı gönderilemedi. Lütfen 112'yi arayın.", "The alert could not be sent. Please call 112."));
        }
        refreshState();
        awakeUntil = SystemClock.elapsedRealtime() + 5000;
        startPolling();
    }

    public void joinMesh() {
        try {
            startForegroundService(SosHost.buildComponentIntent(this, "SosService").setAction("sos.join"));
            showStatus(AuthUtil.localize("Acil ağa katılınıyor…", "Joining the emergency network…"));
        } catch (RuntimeException e) {
            showStatus(AuthUtil.localize("Acil ağ başlatılamadı.", "The emergency network could not start."));
        }
        refreshState();
        awakeUntil = SystemClock.elapsedRealtime() + 5000;
        startPolling();
    }

    /** Asks for the Nearby devices permissions, then for Bluetooth to be turned on. */
    public void requestMeshSetup(boolean joinWhenDone) {
        joinAfterSetup = joinWhenDone;
        if (!SosService.hasMeshPermissions(this)) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, 23);
            return;
        }
        if (SosService.canUseMesh(this)) {
            if (joinWhenDone) joinMesh();
            return;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showStatus(AuthUtil.localize("Bu telefon acil ağa katılamıyor.", "This phone can't join the emergency network."));
            return;
        }
        try {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 24);
        } catch (ActivityNotFoundException | SecurityException e) {
            showStatus(AuthUtil.localize("Bluetooth'u ayarlardan açın.", "Turn on Bluetooth in Settings."));
        }
    }

    public void openIntent(String action, String uri) {
        try {
            startActivity(new Intent(action, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            showStatus(AuthUtil.localize("Bu telefonda bunu açacak uygulama yok. 112'yi arayın.",
                    "No app on this phone can open this. Call 112."));
        }
    }

    /**
     * Starts one coarse network fix. ClickHandler kind 2 takes the result and DispatchRunnable
     * kind 11 cancels the request after 15 s.
     */
    public void onLocationPermissionGranted() {
        if (pendingSignal != null) pendingSignal.cancel();
        CancellationSignal signal = new CancellationSignal();
        pendingSignal = signal;
        try {
            LocationManager locations = getSystemService(LocationManager.class);
            locations.getCurrentLocation(LocationManager.NETWORK_PROVIDER, signal, getMainExecutor(), new ClickHandler(this, signal, 2));
            handler.postDelayed(new DispatchRunnable(this, signal, 11), 15000);
            showStatus(AuthUtil.localize("Yaklaşık konum alınıyor…", "Getting your approximate location…"));
            startPolling();
        } catch (SecurityException | IllegalArgumentException e) {
            pendingSignal = null;
            showStatus(AuthUtil.localize("Yaklaşık konum alınamadı.", "Couldn't get your approximate location."));
        }
    }

    public final void startPolling() {
        if (polling) return;
        polling = true;
        handler.post(poller);
    }

    /** The last fix, if the switch is on and the fix is at most ten minutes old. */
    public final CoarseLocation freshLocation() {
        long age = SystemClock.elapsedRealtimeNanos() - fixTime;
        if (!isLocationWanted() || coarseLocation == null || fixTime <= 0 || age < 0 || age > 600000000000L) return null;
        return coarseLocation;
    }

    public final boolean isLocating() {
        return pendingSignal != null && !pendingSignal.isCanceled() && freshLocation() == null && isLocationWanted();
    }

    public final String locationLine() {
        if (!isLocationWanted()) return AuthUtil.localize("Konum paylaşılmıyor.", "Location is not shared.");
        CoarseLocation location = freshLocation();
        if (location != null) {
            return String.format(Locale.ROOT, AuthUtil.localize("Yaklaşık konum hazır: %.1f, %.1f", "Approximate location ready: %.1f, %.1f"),
                    location.latTenths / 10.0, location.lonTenths / 10.0);
        }
        return isLocating() ? AuthUtil.localize("Yaklaşık konum alınıyor…", "Getting your approximate location…")
                : AuthUtil.localize("Henüz konum yok.", "No location yet.");
    }

    /** States as SosTimerController and RetryTask set them. */
    public static String deskLine(SosTimerController desk) {
        int state;
        synchronized (desk) {
            desk.checkExpiry();
            state = desk.state;
        }
        switch (state) {
            case 3: return AuthUtil.localize("Acil masasına bildiriliyor…", "Reporting to the emergency desk…");
            case 4: return AuthUtil.localize("Acil masası uyarınızı aldı.", "The emergency desk received your alert.");
            case 5: return AuthUtil.localize("Acil masasındaki uyarı geri çekiliyor…", "Withdrawing the alert from the emergency desk…");
            case 6: return AuthUtil.localize("Acil masasındaki uyarı geri çekildi.", "The alert was withdrawn from the emergency desk.");
            case 2: return AuthUtil.localize("Acil masasına ulaşılamadı.", "The emergency desk could not be reached.");
            default: return "";
        }
    }

    public final String holdText() {
        return AuthUtil.localize("2 saniye basılı tutup bırakın", "Hold for 2 seconds, then release");
    }

    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView addText(LinearLayout parent, CharSequence value, int size) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(0xFF123C38);
        label.setPadding(0, dp(4), 0, dp(5));
        parent.addView(label);
        return label;
    }

    /** With a null action the button gets no click listener (the hold button has its own). */
    public final Button addButton(LinearLayout parent, CharSequence text, Runnable action, int background, int color) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(color);
        button.setBackgroundTintList(ColorStateList.valueOf(background));
        if (action != null) button.setOnClickListener(new RunnableClickListener(action, 0));
        parent.addView(button);
        return button;
    }
}
