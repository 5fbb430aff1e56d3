/*
 * Builds every screen of the app in code. showScreen swaps in a fresh scrolling vertical layout,
 * and the add* helpers append labels, buttons, switches and inputs to the shared `content` field,
 * so each screen builder must call showScreen before adding views. The `screen` field records
 * which screen is showing and drives back navigation, refreshPanel and reloadSession. Server calls
 * and refreshes go to the single-thread `worker` as task objects built with this activity, and
 * runServerRequest and startOnlineRefresh use busy flags to avoid overlapping requests. The
 * MeetSession in `store` holds preferences, chat history and the Bluetooth session; syncSession
 * replaces it and drops cached online lists when the session object changes.
 */
package org.quavoro.meet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ThrowUtil;
import unnamed.BleCallbackTask;
import unnamed.CryptoAction;
import unnamed.LocalizedText;
import unnamed.UiTask;
import unnamed.CheckedTask;
import unnamed.ValueComparator;
import unnamed.UiTask2;
import unnamed.TopicUtils;
import unnamed.MeetSession;
import unnamed.MainActivityAction;
import unnamed.MainActivityTask;
import unnamed.ActivityTask;
import unnamed.UiTask3;
import unnamed.AccountApkDownloader;
import unnamed.ApkUpdateChecker;
import unnamed.PhotoHeaderListener;
import unnamed.BleScanner;
import unnamed.SelfieSubmitter;
import unnamed.ChallengeTask;
import unnamed.RefreshTask;
import unnamed.CancelTask;
import unnamed.Message;
import unnamed.ToggleClickListener;
import unnamed.UpdateUtils;
import unnamed.ClickHandler;
import unnamed.ApiClient;
import unnamed.ChatHistory;
import unnamed.RunnableClickListener;
import unnamed.DistanceBand;
import unnamed.SettingTask;
import unnamed.ButtonClickListener;
import unnamed.ContactActionTask;
import unnamed.HelloTimeParser;
import unnamed.SendOrBlockTask;
import unnamed.DialogActionListener2;
import unnamed.ScreenTask;
import unnamed.ProfileTask;
import unnamed.DirectMeshSession;
import unnamed.PeriodicTask;

/**
 * Main activity: home screen, Bluetooth and online meeting, profile and chat threads.
 */
public final class MainActivity extends Activity {
  public static final int NO_FLAG = 0;

  /**
   * Container that every add* helper appends to. showScreen replaces it, so views added after a
   * showScreen call belong to that screen until the next one.
   */
  public LinearLayout content;
  /**
   * Message input of the thread being shown. showThread sets it, and showScreen resets it to null
   * because the old input is discarded with the old layout.
   */
  public EditText messageField;
  /**
   * Current session. It is reassigned only by syncSession, when MeetSession.get returns a
   * different object.
   */
  public MeetSession store;
  /**
   * Set by startOnlineRefresh before it queues the refresh task. While it is true, further calls
   * return without queueing another refresh.
   */
  public boolean refreshing;
  /**
   * Set by runServerRequest before it queues a request. While it is true, new requests are refused
   * with an "in progress" message.
   */
  public boolean requestBusy;
  /**
   * Wall-clock time in milliseconds at which the last online refresh was started.
   */
  public long lastRefresh;
  /**
   * Identifier passed to showScreen, such as "home", "direct", "thread", "online",
   * "bluetooth-options", "history" or "profile". Back navigation, refreshPanel and reloadSession
   * branch on it.
   */
  public String screen = "home";
  /**
   * Visibility mode kept while a permission dialog is open. onRequestPermissionsResult passes it
   * back to applyVisibility for request 10 or to startNearbyLocation for request 11.
   */
  public String pendingAction = "";
  /**
   * Id of the person whose conversation showThread renders.
   */
  public String peerId = "";
  /**
   * Selects the data source for showThread. When true it uses the online lists `peers`, `nearby`
   * and `messages`; when false it uses the Bluetooth session and local history. Back from a thread
   * also returns to the online list or to the Bluetooth panel based on this flag.
   */
  public boolean inThread;
  /**
   * Last text passed to showMessage. addSettingsButtons shows it again as a label, and syncSession
   * clears it when the session changes.
   */
  public String notice = "";
  /**
   * Non-empty only when a server challenge came before the selfie camera. It is saved in instance
   * state so it survives the activity being recreated, and onActivityResult clears it before using
   * it.
   */
  public String selfieTicket = "";
  /**
   * Copied from store.isActive() each time the Bluetooth options screen is built.
   */
  public boolean relayEnabled;
  /**
   * Cleared whenever the signed-out home screen is shown.
   */
  public String linkCode = "";
  /**
   * Result of ApiClient.hasValidLease, refreshed on every showHome.
   */
  public boolean linked;

  /**
   * Contact state of the Bluetooth peer most recently rendered by showThread. Online threads leave
   * it unchanged.
   */
  public String lastState = "";

  @Override public final void attachBaseContext(Context base) {
    // Wrap the base context with the app's chosen language.
    super.attachBaseContext(UpdateUtils.localizedContext(base));
  }
  /**
   * Last value from resolveMode; the code meanings are listed above that method.
   * showBluetoothPanel forces it to 2.
   */
  public int mode = 1;
  /**
   * Profiles in the approximate area, each read for "id", "nickname" and "gender".
   * startNearbyLocation empties it when online visibility is turned off.
   */
  public JSONArray nearby = new JSONArray();
  /**
   * Hello entries, each holding a "peer" object (id, nickname, gender, photo, bio, interests,
   * selfie) and a "state" string.
   */
  public JSONArray peers = new JSONArray();
  /**
   * Online chat entries, each read for "sender" and "text". A sender equal to store.chatId is
   * shown as the user.
   */
  public JSONArray messages = new JSONArray();
  /**
   * Posts to the main looper. It carries the periodic visibility refresher and the 12-second
   * location timeout.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so queued tasks run one at a time in submission order. It is shut down in
   * onDestroy.
   */
  public final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * True only between onResume and onPause.
   */
  public boolean resumed;
  /**
   * Snapshot from computeStateKey, recorded each time showBluetoothPanel builds the panel.
   */
  public String stateKey = "";
  /**
   * Posted to the main handler in onResume and removed in onPause, so it is only scheduled while
   * the activity is in the foreground.
   */
  public final PeriodicTask visibilityRefresher = new PeriodicTask(this, 0);

  @Override public final void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The ticket is restored before any screen is built, so a selfie result that arrives after
    // recreation still finds it.
    if (saved != null) selfieTicket = saved.getString("selfieTicket", "");
    store = MeetSession.get(this);
    showHome();
    MeetSession captured = store;
    // A profile fetch is queued only when online meeting is allowed, a bearer is stored, and no
    // "gender" key exists in the preferences yet.
    if (captured.matchesSubscription("internet") && !captured.prefs.contains("gender") && !captured.getPref("bearer").isEmpty()) {
      worker.execute(new ActivityTask(this, captured, 1));
    }
  }

  @Override public final void onResume() {
    super.onResume();
    ApkUpdateChecker.checkForUpdatesInBackground(this);
    resumed = true;
    ApiClient.refreshLeaseIfDue(this);
    // The session is synced before `store` is read, because the signed-in account may have changed
    // while the activity was paused.
    syncSession();
    final MeetSession session = store;
    // Restart the Bluetooth service when visibility is still on but no discovery runs.
    if (session.discovery == null && session.isDiscoverable()) {
      // Both exceptions are caught because starting a foreground service can be refused by the
      // system or by a missing permission. The user gets a hint instead of a crash.
      try { startForegroundService(new Intent(this, MeetService.class)); }
      catch (IllegalStateException | SecurityException ex) {
        showMessage(LocalizedText.t("Bluetooth başlatılamadı. Yakındaki cihazlar iznini kontrol edin.", "Bluetooth could not start. Check the Nearby devices permission."));
      }
    }
    // The refresh is queued on the worker after the session sync, so it uses the current session.
    worker.execute(new RefreshTask(session, 0));
    mainHandler.post(visibilityRefresher);
  }
  @Override public final void onPause() {
    // Removing the callbacks stops the periodic refresher. The direct connection is stopped before
    // super.onPause runs.
    resumed = false;
    mainHandler.removeCallbacks(visibilityRefresher);
    store.stopDirect();
    super.onPause();
  }

  /**
   * The screen is chosen from resolveMode. Code 2 opens the Bluetooth panel. Codes 3, 4 and 5 show
   * the Bluetooth chat list with a hint for that code and the saved conversations. Code 1 shows
   * the sign-up home. For example, a pilot account with direct enabled but no ready channel and no
   * device field gets 3 and sees the "Link phone" button.
   */
  public final void showHome() {
    syncSession();
    linked = ApiClient.hasValidLease(this);
    int resolved = resolveMode();
    mode = resolved;
    if (resolved == 2) { showBluetoothPanel(); return; }
    if (resolved != 1) {
      showBluetoothChats("home");
      // `mode` was assigned just above, so it holds the same code as `resolved`.
      if (mode == 3) {
        addLabel(LocalizedText.t("Sohbete başlamak için bu telefonu eşleştirin. Profiliniz gizli kalır.", "Link this phone to start chatting. Your profile stays hidden."));
        addPrimaryButton(LocalizedText.t("Telefonu eşleştir", "Link phone"), new MainActivityAction(this, 4));
      } else if (mode == 4) {
        addLabel(LocalizedText.t("Bluetooth için eşleştirilmiş telefon ve geçerli cihaz izni gerekiyor.", "Bluetooth requires a linked phone and a current device permit."));
        addAccountButton();
      } else {
        addLabel(LocalizedText.t("Hesabınızda Bluetooth ile tanışma açık değil.", "Bluetooth dating is not enabled for this account."));
        addPrimaryButton(LocalizedText.t("Eser AI Chat’i aç", "Open Eser AI Chat"), new MainActivityAction(this, 5));
        addLabel(LocalizedText.t("Arkadaşlarınızla Bluetooth üzerinden yazışmak için ayrı Chat uygulamasını kullanın.", "Use the separate Chat app to message your contacts over Bluetooth."));
      }
      boolean anySaved = false;
      // Conversations whose "state.<id>" preference is "blocked" are left out. The label uses
      // entry 0 of the person array (name) and entry 5 (gender).
      for (String historyId : store.history.getConversationKeys()) {
        if (!store.getPref("state." + historyId).equals("blocked")) {
          String[] person = store.getNearbyPerson(historyId);
          addButton(LocalizedText.formatGenderLabel(person[0], person[5]), new MainActivityAction(this, 6), 0xFFE2EEEA, 0xFF123C38);
          anySaved = true;
        }
      }
      if (!anySaved) addLabel(LocalizedText.t("Henüz kayıtlı sohbet yok.", "No saved conversations yet."));
      return;
    }
    // Only code 1, a non-pilot account, reaches the sign-up home below.
    showScreen("home", getTitle().toString());
    addSosButton();
    addText(LocalizedText.t("Tanışma", "Meet people"), 22);
    addLabel(LocalizedText.t("Ücretsiz kayıt için e-postanı doğrula ve 18 yaşını doldurduğunu onayla. Profilin başlangıçta gizli.", "Verify your email and confirm you are at least 18 to join for free. Your profile starts hidden."));
    if (linked) { addAccountButton(); }
    else {
      linkCode = "";
      addPrimaryButton(LocalizedText.t("Kayıt Ol", "Create account"), new MainActivityAction(this, 8));
      addButton(LocalizedText.t("Giriş Yap", "Sign in"),
          new MainActivityAction(this, 9), 0xFFE2EEEA,
          0xFF123C38);
      // The account-status button is added only when ApiClient reports that it is needed.
      if (ApiClient.needsAccountStatus(this)) addButton(LocalizedText.t("Hesap durumu", "Account status"),
          new MainActivityAction(this, 10), 0xFFE2EEEA,
          0xFF123C38);
    }
    addSettingsButtons();
  }

  /**
   * panelId becomes the screen id. Both callers pass "home" or "direct", so showScreen draws the
   * logo header and no back button.
   */
  public final void showBluetoothChats(String panelId) {
    showScreen(panelId, getTitle().toString());
    addSosButton();
    addText(LocalizedText.t("Bluetooth sohbetleri", "Bluetooth chats"), 23).setTypeface(Typeface.DEFAULT_BOLD);
    if (!store.getPref("nick").isEmpty()) addLabel(LocalizedText.formatGenderLabel(store.getPref("nick"), store.getPref("gender")));
    // The toolbar row is horizontal. "My profile" is added only when the account has an internet
    // or direct channel.
    LinearLayout commands = new LinearLayout(this); commands.setOrientation(LinearLayout.HORIZONTAL); content.addView(commands);
    if (store.hasInternetOrDirect()) addToolbarButton(commands, LocalizedText.t("Profilim", "My profile"), new MainActivityAction(this, 11));
    addToolbarButton(commands, LocalizedText.t("Ayarlar", "Settings"), new MainActivityAction(this, 19));
  }
  public final void addAccountButton() {
    addButton(LocalizedText.t("Hesabım", "My account"), new MainActivityAction(this, 25), 0xFFE2EEEA, 0xFF123C38);
  }
  /**
   * Width 0 with weight 1 makes each toolbar button take an equal share of the row.
   */
  public final void addToolbarButton(LinearLayout row, String text, Runnable action) { Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextColor(0xFF123C38); b.setBackgroundTintList(ColorStateList.valueOf(0xFFE2EEEA)); b.setOnClickListener(new RunnableClickListener(action, 1)); row.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); }
  /*
   * Builds a key from the values shown on the Bluetooth panel, including the
   * distance band of each directly visible peer.
   */
  public final String computeStateKey() {
    // A TreeMap keeps ids sorted, so the same set of peers always produces the same string.
    // Integer.MIN_VALUE means there is no RSSI reading. A reading of -60 or higher is VERY_NEAR,
    // -75 to -61 is NEAR, and anything lower is FAR. For example, -70 gives NEAR.
    TreeMap<String, DistanceBand> proximity = new TreeMap<>();
    if (store.session != null && store.isDiscoverable())
      for (String id : (Set<String>) store.session.listPeers(false)) {
        int rssi = store.getRssi(id);
        proximity.put(id, rssi == Integer.MIN_VALUE ? DistanceBand.UNKNOWN : rssi >= -60 ? DistanceBand.VERY_NEAR : rssi >= -75 ? DistanceBand.NEAR : DistanceBand.FAR);
      }
    // The key joins the last error, discoverable and active flags, the band map, the sorted
    // discovered ids and the hash of all preferences. A change to any of these normally produces a
    // different key.
    return store.lastError + "|" + store.isDiscoverable() + "|"
        + store.isActive() + "|" + proximity + "|"
        + new TreeSet<>(store.getDiscoveredIds()) + "|" + store.prefs.getAll().hashCode();
  }

  public final void addSwitch(String key, String title, String description) {
    final MeetSession captured = store;
    // The switch starts from the flag's value when the screen is built. The listener receives the
    // switch, session, key and both texts, so it can act on the same preference.
    Switch consent = new Switch(this); consent.setText(title); consent.setTextSize(16f); consent.setTextColor(0xFF123C38); consent.setPadding(0, dp(7), 0, dp(7)); consent.setChecked(captured.isFlagSet(key)); content.addView(consent);
    consent.setOnClickListener(new ToggleClickListener(this, consent, captured, key, title, description));
  }

  /**
   * The checks run in order: channel, then camera permission, then local or server selfie. If the
   * permission is missing, request 12 is raised and onRequestPermissionsResult calls this method
   * again once it is granted.
   */
  public final void startSelfie() {
    if (!store.hasInternetOrDirect()) { showMessage(LocalizedText.t("Bu hesap için etkin bir tanışma kanalı gerekiyor.", "This account needs an active way to meet people.")); showHome(); return; }
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.CAMERA }, 12);
      return;
    }
    // Bluetooth-only accounts and signed-out sessions take a local selfie without a server challenge.
    if (store.matchesSubscription("direct")
        || store.getPref("bearer").isEmpty()) {
      // With no ticket, onActivityResult saves the returned frame locally as a live photo.
      selfieTicket = "";
      startActivityForResult(new Intent(this, SelfieActivity.class),
          14);
      return;
    }
    // Otherwise a challenge request runs on the worker through runServerRequest, and the camera is
    // expected to be opened after it.
    runServerRequest(new ChallengeTask(this, 0),
        new MainActivityAction(this, 12));
  }
  public final void savePhoto(String photo, boolean generated) {
    // Setting "dirty" and "photoDirty" makes the next syncProfile upload the profile together with
    // the photo.
    store.putPref("photo", photo); store.putPref("selfie", Boolean.toString(generated)); store.putPref("dirty", "1"); store.putPref("photoDirty", "1"); store.updateProfile();
    // The upload request runs only when a nickname and a bearer are both present. Otherwise the
    // profile screen is rebuilt at once, and the change stays marked for a later sync.
    if (!store.getPref("nick").isEmpty() && !store.getPref("bearer").isEmpty()) runServerRequest(new ChallengeTask(this, 1), new MainActivityAction(this, 11));
    else showProfile();
  }

  /**
   * A direct account keeps its profile on the phone, so after saving it goes home just as a synced
   * save does once the server has it.
   */
  public final void onProfileSaved() { showHome(); }

  public final void runAction(CryptoAction operation) {
    try {
      // Actions need the Bluetooth channel. A false result from perform shows a hint, and the
      // thread is rebuilt either way. Exceptions, including any thrown while rebuilding, show a
      // generic Bluetooth message.
      if (!checkChannel(false)) return;
      if (!operation.perform()) showMessage(LocalizedText.t("İşlem yapılamadı. Kişi yakında ve görünür olmalı.", "Couldn't complete the action. The other person needs to be nearby and visible."));
      showThread();
    } catch (Exception ex) { showMessage(LocalizedText.t("Bluetooth işlemi tamamlanamadı.", "Couldn't complete the Bluetooth action.")); }
  }

  public final void startOnlineRefresh() {
    // The refresh is skipped while one is already running, when signed out, or when online meeting
    // is off for the account.
    if (refreshing || store.getPref("bearer").isEmpty() || !store.matchesSubscription("internet")) return;
    lastRefresh = System.currentTimeMillis(); refreshing = true; String id = peerId;
    // The screen id and peer id are copied before queueing, so the task works with the values from
    // the moment of the call even if the user moves on.
    String screenId = screen; MeetSession captured = store; worker.execute(new UiTask(this, captured, screenId, id, 1));
  }

  public final void showThread() {
    if (!checkChannel(inThread)) return;
    String id = peerId;
    // A peer the user blocked online sends the view back to the online list instead of opening the
    // thread.
    if (inThread && store.getPref("block." + id).equals("1")) { showOnline(); return; }
    // The nearby-person array is used only for Bluetooth threads. Entry 0 is the name, 1 the bio,
    // 2 the interests, 3 the photo, 4 the selfie flag and 5 the gender.
    String[] direct = inThread ? null : store.getNearbyPerson(id);
    JSONObject onlinePeer = null;
    // An online peer is looked up among hellos first, then among nearby profiles.
    if (inThread) { for (int row = 0; row < peers.length(); row++) { JSONObject candidate = peers.optJSONObject(row).optJSONObject("peer"); if (candidate != null && candidate.optString("id").equals(id)) { onlinePeer = candidate; break; } } if (onlinePeer == null) { for (int row = 0; row < nearby.length(); row++) { JSONObject candidate = nearby.optJSONObject(row); if (candidate.optString("id").equals(id)) { onlinePeer = candidate; break; } } } if (onlinePeer == null) onlinePeer = new JSONObject(); }
    // An online peer found in neither list falls back to an empty object, so the default nickname
    // is shown.
    String personName = inThread ? onlinePeer.optString("nickname", LocalizedText.t("Pilot", "Pilot member")) : direct[0];
    String state = inThread ? "" : store.session.stateOf(id);
    // Online state comes from the matching hello entry and stays empty if there is none. A
    // Bluetooth peer that is blocked or declined, or that has no state and is not visible, leads
    // back to the Bluetooth panel.
    if (inThread) { for (int row = 0; row < peers.length(); row++) { JSONObject item = peers.optJSONObject(row); if (item.optJSONObject("peer").optString("id").equals(id)) { state = item.optString("state"); break; } } }
    else { lastState = state; if (state.equals("blocked") || state.equals("declined") || (state.isEmpty() && !store.isVisible(id))) { showBluetoothPanel(); return; } }
    showScreen("thread", LocalizedText.formatGenderLabel(personName, inThread ? onlinePeer.optString("gender") : direct[5]));
    // The reachability line is shown only for Bluetooth threads. Direct peers are listed only
    // while discoverable.
    if (!inThread) { Set<String> local = store.isDiscoverable() ? store.session.listPeers(false) : Collections.<String>emptySet(); addLabel(describePeer(id, local, store.getDiscoveredIds())); }
    // Before mutual acceptance only the nickname and interests are shown.
    if (!inThread && !state.equals("accepted")) { addLabel(LocalizedText.t("🔒 Fotoğraf ve hakkında yazısı, karşılıklı kabulden sonra açılır.", "🔒 The photo and bio will appear once you both accept.")); ArrayList<String> common = TopicUtils.commonKeywords(store.getPref("interests"), direct[2]); addLabel(common.isEmpty() ? LocalizedText.t("İlgi alanları: ", "Interests: ") + direct[2] : LocalizedText.t("★ Ortak ilgi alanları: ", "★ Shared interests: ") + String.join(", ", common)); }
    else { if (state.equals("accepted")) addProfileButton(personName, inThread ? onlinePeer.optString("photo") : direct[3], inThread ? onlinePeer.optString("bio") : direct[1], inThread ? joinInterests(onlinePeer.optJSONArray("interests")) : direct[2], inThread ? onlinePeer.optString("gender") : direct[5]); else if (inThread) addLabel(LocalizedText.t("Profil ayrıntıları selam kabul edilince açılır.", "Profile details appear after the hello is accepted.")); }
    // The badge shows when the online "selfie" flag is true, or when entry 4 of the Bluetooth
    // array is the text "true".
    if (inThread ? onlinePeer.optBoolean("selfie") : direct[4].equals("true")) addLabel(LocalizedText.t("Canlı kare rozeti · yaş veya kimlik kanıtı değildir.", "Live photo badge · Does not verify age or identity."));
    if (!state.isEmpty()) addLabel(stateLabel(state));
    // The buttons follow the state. An empty state offers "Send a hello", "incoming" offers accept
    // and decline, and "outgoing" or "declined" show only the state label.
    if (state.isEmpty()) addPrimaryButton(LocalizedText.t("Selam gönder", "Send a hello"), new ContactActionTask(this, inThread, id, 0));
    if (state.equals("incoming")) { addPrimaryButton(LocalizedText.t("Selamı kabul et", "Accept hello"), new ContactActionTask(this, inThread, id, 1)); addButton(LocalizedText.t("Reddet", "Decline"), new ContactActionTask(this, inThread, id, 2), 0xFFE2EEEA, 0xFF123C38); }
    if (state.equals("accepted")) {
      addText(LocalizedText.t("Özel sohbet", "Private chat"), 20);
      // An online message is marked as the user's own when its sender equals store.chatId. Local
      // history instead maps stored Turkish status words to the current language.
      if (inThread) for (int row = 0; row < messages.length(); row++) { JSONObject item = messages.optJSONObject(row); addLabel((item.optString("sender").equals(store.chatId) ? LocalizedText.t("Ben", "Me") : personName) + " · " + item.optString("text")); }
      else { ArrayList<Message> chatMessages = store.history.getMessages(id); for (Message item : chatMessages) { String status = item.mine ? "   (" + ("Sırada".equals(item.status) ? LocalizedText.t("Sırada", "Queued") : "Gönderildi".equals(item.status) ? LocalizedText.t("Gönderildi", "Sent") : "İletildi".equals(item.status) ? LocalizedText.t("İletildi", "Delivered") : "") + ")" : ""; addLabel((item.mine ? LocalizedText.t("Ben", "Me") : personName) + " · " + item.text + status); } if (!store.session.listPeers(false).contains(id) && !store.getDiscoveredIds().contains(id)) addLabel(LocalizedText.t("Bağlantı kurulunca bekleyen iletiler gönderilir.", "Queued messages are sent when a connection is available.")); }
      // Messages are limited to 1000 characters. The conversation-starter task receives the
      // current count of local messages for this peer.
      EditText field = addInput(1000, LocalizedText.t("Mesaj", "Message"), ""); messageField = field; if (!inThread) { int number = store.history.getMessages(id).size(); addButton(LocalizedText.t("💡 Buz kırıcı öner", "💡 Suggest a conversation starter"), new BleCallbackTask(field, id, number, 5), 0xFFE2EEEA, 0xFF123C38); }
      addPrimaryButton(LocalizedText.t("Gönder", "Send"), new SendOrBlockTask(this, field, inThread, id));
    }
    // After blocking, the follow-up action returns to the online list for online threads and to
    // the Bluetooth panel otherwise.
    addModerationButtons(id, inThread, (inThread) ? new MainActivityAction(this, 20) : new MainActivityAction(this, 21));
    addButton(LocalizedText.t("Yenile", "Refresh"), new SettingTask(this, inThread, 1), 0xFFE2EEEA, 0xFF123C38);
  }

  /**
   * Checks run in priority order: a directly visible peer, then a relay-reachable peer, then
   * unreachable. For example, a direct peer at -80 dBm gives "Direct Bluetooth · " followed by the
   * FAR band text. A direct peer with no reading gives just "Direct Bluetooth".
   */
  public final String describePeer(String id, Set<String> direct, Set<String> relay) {
    if (direct.contains(id)) {
      int rssi = store.getRssi(id); String basic = LocalizedText.t("Doğrudan Bluetooth", "Direct Bluetooth");
      if (rssi == Integer.MIN_VALUE) return basic;
      DistanceBand band = rssi == Integer.MIN_VALUE ? DistanceBand.UNKNOWN : rssi >= -60 ? DistanceBand.VERY_NEAR : rssi >= -75 ? DistanceBand.NEAR : DistanceBand.FAR;
      return basic + " · " + LocalizedText.t(band.turkish, band.english);
    }
    if (relay.contains(id)) return LocalizedText.t("Aktarım üzerinden erişilebilir", "Reachable via relay");
    return LocalizedText.t("Şu anda erişilemiyor", "Currently unreachable");
  }

  public final void applyVisibility(String mode) {
    // Turning visibility off needs no permission or nickname. It resets the session and stops the
    // service before the panel is redrawn.
    if (mode.equals("off")) { store.setVisibility("off"); store.reset(); stopService(new Intent(this, MeetService.class)); showBluetoothPanel(); return; }
    // The same "save your nickname" message is shown when the Bluetooth channel is unavailable,
    // although checkChannel has already shown its own message and gone home in that case.
    if (!checkChannel(false) || store.getPref("nick").isEmpty()) { showMessage(LocalizedText.t("Önce takma adınızı kaydedin.", "Save your nickname first.")); return; }
    String[] permissions = new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT };
    // If any one of the three Bluetooth permissions is missing, all three are requested together
    // under code 10. The mode is kept so it can be applied after the grant.
    for (String permission : permissions) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
    { pendingAction = mode; requestPermissions(permissions, 10); return; }
    store.setVisibility(mode); startForegroundService(new Intent(this, MeetService.class)); showBluetoothPanel();
    // On Android 13 and later, notification permission is requested once, guarded by the
    // "visibilityNoticeAsked" preference. Its result, code 15, only shows a hint and never blocks
    // visibility.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED && !"1".equals(
                store.getPref("visibilityNoticeAsked"))) {
      store.putPref("visibilityNoticeAsked", "1");
      requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 15);
    }
  }

  /*
   * Turning online visibility off stops the presence service and removes the
   * area on the server; turning it on first reads an approximate location.
   */
  public final void startNearbyLocation(String mode) {
    if (mode.equals("off")) {
      final MeetSession captured = store;
      stopService(new Intent(this, OnlinePresence.class));
      store.putPref("webMode", "off");
      store.putPref("webUntil", "0");
      // The nearby list is emptied before the online screen is rebuilt, so it shows no stale
      // profiles.
      nearby = new JSONArray();
      showOnline();
      worker.execute(new ActivityTask(this, captured, 0));
      return;
    }
    // Online mode needs the internet channel and a saved nickname.
    if (!checkChannel(true) || store.getPref("nick").isEmpty()) {
      showMessage(LocalizedText.t("Önce profilinizi kaydedin.", "Save your profile first."));
      return;
    }
    // Only the approximate-location permission is needed.
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      pendingAction = mode;
      // Code 11 makes onRequestPermissionsResult call this method again with the same mode.
      requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
          11);
      return;
    }
    final MeetSession captured = store;
    AccountApkDownloader callback = new AccountApkDownloader(this, captured, mode);
    try {
      LocationManager manager = getSystemService(LocationManager.class);
      // Only the network provider is used, so with it turned off the method stops with a hint.
      if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        showMessage(LocalizedText.t("Yaklaşık konum sağlayıcısını açın.", "Turn on approximate location."));
        return;
      }
      CancellationSignal location = new CancellationSignal();
      // Give up on the location request after 12 seconds.
      mainHandler.postDelayed(new CancelTask(location, 0), 12000L);
      // The location result comes back on the main thread to a handler that wraps a callback built
      // with the chosen mode. If no fix arrives, the cancellation posted above ends the request.
      manager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, location, getMainExecutor(),
          new ClickHandler(this, callback, 1));
    } catch (Exception ex) {
      showMessage(LocalizedText.t("Yaklaşık konum alınamadı.", "Couldn't get your approximate location."));
    }
  }

  /**
   * The size is in scaled pixels. The label is returned so callers can change its typeface or
   * padding.
   */
  public final TextView addText(CharSequence value, int size) {
    TextView label = new TextView(this);
    label.setText(value); label.setTextSize(size); label.setTextColor(0xFF123C38);
    label.setPadding(0, dp(4), 0, dp(5));
    content.addView(label); return label;
  }

  /**
   * Colors are ARGB integers. A background tint is used so the button keeps its default shape. The
   * button is returned so callers can change its text or add an icon.
   */
  public final Button addButton(CharSequence text, Runnable action, int background, int color) {
    Button button = new Button(this); button.setAllCaps(false); button.setText(text); button.setTextColor(color);
    button.setBackgroundTintList(ColorStateList.valueOf(background)); button.setOnClickListener(new RunnableClickListener(action, 0));
    content.addView(button); return button;
  }

  /**
   * `active` is true for online contacts and false for Bluetooth ones. `after` is the follow-up
   * the block task receives.
   */
  public final void addModerationButtons(final String id, final boolean active, Runnable after) {
    addButton(LocalizedText.t("Engelle", "Block"),
        new SendOrBlockTask(this, active, id, after),
        0xFFE2EEEA, 0xFF123C38);
    addButton(LocalizedText.t("Şikâyet et", "Report"), new ContactActionTask(this, active, id, 3), 0xFFE2EEEA, 0xFF123C38);
  }
  public final void addPrimaryButton(String text, Runnable action) { addButton(text, action, 0xFF006B60, 0xFFFFFFFF); }
  /**
   * The button is created with the plain name, then its text is replaced with the gender-formatted
   * label. The content description adds an "open profile" hint.
   */
  public final void addProfileButton(String name, final String photo, final String bio, final String interests, final String gender) {
    Button profile = addButton(name, new ProfileTask(this, photo, bio, interests, name, gender), 0xFFE2EEEA, 0xFF123C38);
    profile.setText(LocalizedText.formatGenderLabel(name, gender));
    profile.setContentDescription(LocalizedText.formatGenderLabel(name, gender) + " · " + LocalizedText.t("Profili aç", "Open profile"));
  }
  public final void addLabel(CharSequence value) { addText(value, 15); }

  /**
   * The button uses a red fill and white text, with an icon at its start.
   */
  public final void addSosButton() {
    TextView button = addButton(LocalizedText.t("Kırmızı SOS  ·  112", "Red SOS  ·  112"),
        new MainActivityAction(this, 28),
        0xFFAD2635,
        0xFFFFFFFF);
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.eser_sos, 0, 0, 0);
    button.setCompoundDrawablePadding(dp(8));
  }

  public final void showOnline() {
    if (!checkChannel(true)) return;
    showScreen("online", LocalizedText.t("İnternetli tanışma", "Meet online"));
    // When signed out, only a sign-in prompt is shown and the method returns early.
    if (store.getPref("bearer").isEmpty()) { addLabel(LocalizedText.t("İnternetli tanışma için hesabınıza giriş yapın.", "Sign in to meet people online.")); addPrimaryButton(LocalizedText.t("Giriş yap", "Sign in"), new ScreenTask(this, 4)); return; }
    String webMode = store.getPref("webMode");
    // A "webMode" of "always" or "15m" counts as visible. Any other value, including empty, is
    // shown as "Off" and offers the two ways to turn visibility on.
    addLabel(LocalizedText.t("Yaklaşık bölge ile görünürlük · ", "Approximate area visibility · ") + (webMode.equals("always") ? LocalizedText.t("Sürekli açık", "Always visible") : (webMode.equals("15m") ? LocalizedText.t("15 dakika", "15 minutes") : LocalizedText.t("Kapalı", "Off"))));
    if (webMode.equals("always") || webMode.equals("15m")) addPrimaryButton(LocalizedText.t("İnternet görünürlüğünü kapat", "Hide my profile online"), new ScreenTask(this, 5)); else { addPrimaryButton(LocalizedText.t("15 dakika görünür ol", "Be visible for 15 minutes"), new MainActivityAction(this, 1)); addButton(LocalizedText.t("Sürekli açık", "Always visible"), new MainActivityAction(this, 2), 0xFFE2EEEA, 0xFF123C38); }
    addLabel(LocalizedText.t("Görünürlük süresince sunucuya yalnız kaba bölgeniz iletilir. Bağlantı kesilirse en geç iki dakika içinde listeden kalkarsınız.", "While visible, you share only your approximate area with the server. If you lose your connection, you disappear from the list within two minutes."));
    addText(LocalizedText.t("Yakındakiler", "People nearby"), 21);
    int visibleNearby = 0;
    // Profiles whose "block.<id>" preference is "1" are hidden and not counted. The empty-area
    // label depends on this count, not on the size of the list.
    for (int i=0;i<nearby.length();i++) { JSONObject item=nearby.optJSONObject(i); String otherId=item.optString("id"); if (!store.getPref("block."+otherId).equals("1")) { addButton(item.optString("nickname"), new MainActivityTask(this, otherId, 0), 0xFFE2EEEA, 0xFF123C38).setText(LocalizedText.formatGenderLabel(item.optString("nickname"), item.optString("gender"))); visibleNearby++; } }
    if (visibleNearby==0) addLabel(LocalizedText.t("Bu bölgede görünür profil bulunamadı.", "No visible profiles in this area."));
    addText(LocalizedText.t("Selamlar ve sohbetler", "Hellos and conversations"), 21);
    // Each hello button shows the gender-formatted name followed by its state label. Blocked ids
    // are skipped.
    for (int i=0;i<peers.length();i++) { JSONObject hello=peers.optJSONObject(i); JSONObject candidate=hello.optJSONObject("peer"); String otherId=candidate.optString("id"); if (!store.getPref("block."+otherId).equals("1")) addButton(candidate.optString("nickname"), new MainActivityTask(this, otherId, 1), 0xFFE2EEEA, 0xFF123C38).setText(TextUtils.concat(LocalizedText.formatGenderLabel(candidate.optString("nickname"), candidate.optString("gender")), "   ·   " + stateLabel(hello.optString("state")))); }
    addButton(LocalizedText.t("Listeyi yenile", "Refresh list"), new MainActivityAction(this, 3), 0xFFE2EEEA, 0xFF123C38);
  }

  public final void showScreen(String type, CharSequence title) {
    // The old input is discarded along with the old layout, so messageField is cleared before the
    // new layout exists.
    screen = type; messageField = null;
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xFFF6F8F3);
    content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(21), dp(22), dp(21), dp(35));
    scroll.addView(content); setContentView(scroll);
    // The options screen returns to the Bluetooth panel. Every screen except "home" and "direct"
    // gets a "Chats" back button at the top.
    if (type.equals("bluetooth-options")) addButton(LocalizedText.t("‹   Yakındakiler", "‹   People nearby"), new MainActivityAction(this, 21), 0xFFE2EEEA, 0xFF123C38);
    else if (!type.equals("home") && !type.equals("direct")) addButton(LocalizedText.t("‹   Sohbetler", "‹   Chats"), new MainActivityAction(this, 22), 0xFFE2EEEA, 0xFF123C38);
    if (type.equals("home") || type.equals("direct")) {
      // The header row carries the accessible label; logo and wordmark are hidden from screen readers.
      String logoDescription = title.toString(); LinearLayout logo = new LinearLayout(this); logo.setOrientation(LinearLayout.HORIZONTAL); logo.setGravity(Gravity.CENTER_VERTICAL); logo.setPadding(dp(14), dp(12), dp(14), dp(12)); GradientDrawable background = new GradientDrawable(); background.setColor(0xFF110B24); background.setCornerRadius(dp(16)); logo.setBackground(background); logo.setContentDescription(logoDescription); logo.setAccessibilityHeading(true); logo.setScreenReaderFocusable(true); logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.eser_logo); mark.setScaleType(ImageView.ScaleType.FIT_CENTER); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams markLayout = new LinearLayout.LayoutParams(dp(56), dp(56)); markLayout.setMarginEnd(dp(12)); logo.addView(mark, markLayout); LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); logo.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); ImageView brandWordmark = new ImageView(this); brandWordmark.setImageResource(R.drawable.eser_wordmark); brandWordmark.setScaleType(ImageView.ScaleType.FIT_START); text.addView(brandWordmark, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36))); TextView subtitle = new TextView(this); subtitle.setText("Dating"); subtitle.setTextSize(16); subtitle.setTextColor(0xFFF1E9FF); subtitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); subtitle.setIncludeFontPadding(false); subtitle.setLetterSpacing(0.04f); LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); subtitleLayout.topMargin = dp(3); text.addView(subtitle, subtitleLayout);
      // The logo block is added only on the two home-style screens. Other screens get a bold
      // 29-size heading instead.
      LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); logoLayout.bottomMargin = dp(6); content.addView(logo, logoLayout);
    } else { TextView heading = addText(title, 29); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); heading.setPadding(0, dp(14), 0, dp(12)); }
  }

  public final void showBluetoothOptions() {
    if (!checkChannel(false)) return;
    showScreen("bluetooth-options",
        LocalizedText.t("Bluetooth seçenekleri", "Bluetooth options"));
    relayEnabled = store.isActive();
    addSwitch("discoveryRelay",
        LocalizedText.t("Keşif aktarımı", "Forward discovery"),
        LocalizedText.t("Görünürken telefonunuz, izin veren pilotlar arasında tanışma kartlarını ve selamları aktarabilir. Bu ayar kendi profilinizin daha uzağa gösterilmesini açmaz.",
            "While visible, your phone can forward discovery cards and hellos between opted-in members. Your own extended discovery setting is separate."));
    // Message forwarding counts as on only when the "relay" preference is exactly "1".
    boolean enabled = "1".equals(store.getPref("relay"));
    addButton(enabled ? LocalizedText.t("Mesaj aktarımı: AÇIK (kapat)", "Message forwarding is on · Turn off") : LocalizedText.t("Mesaj aktarımı: kapalı (aç)", "Message forwarding is off · Turn on"), new SettingTask(this, enabled, 0), 0xFFE2EEEA, 0xFF123C38);
    addLabel(LocalizedText.t("Açıkken telefonunuz, eşleşmiş kişilerin şifreli mesajlarını içeriklerini görmeden aktarabilir.", "When enabled, your phone can forward encrypted messages between matched people without reading them."));
    final MeetSession captured = store;
    String diagnosticTitle = LocalizedText.t("Tanılama testine katıl", "Join diagnostic test");
    // The diagnostic switch starts from store.isActive(), the same value copied into relayEnabled
    // above.
    Switch diagnostic = new Switch(this); diagnostic.setText(diagnosticTitle); diagnostic.setTextSize(16f); diagnostic.setTextColor(0xFF123C38); diagnostic.setPadding(0, dp(7), 0, dp(7)); diagnostic.setChecked(captured.isActive()); content.addView(diagnostic);
    diagnostic.setOnClickListener(new ButtonClickListener(this, diagnostic, captured, diagnosticTitle, 1));
  }
  public final void showHistory() {
    // The history screen is only for pilot accounts; others are sent home.
    if (!MeetSession.isPilot(this)) { showHome(); return; }
    MeetSession captured = store;
    showScreen("history", LocalizedText.t("Kayıtlı geçmiş", "Saved conversations"));
    addLabel(LocalizedText.t("Bu cihazda saklanan kayıtlar", "Conversations saved on this device"));
    if (!captured.getPref("nick").isEmpty()) addLabel(TextUtils.concat(LocalizedText.formatGenderLabel(captured.getPref("nick"), captured.getPref("gender")), " · ", captured.getPref("bio")));
    for (String historyId : captured.history.getConversationKeys()) {
      if (captured.getPref("state." + historyId).equals("blocked")) continue;
      String[] person = captured.getNearbyPerson(historyId);
      addLabel(LocalizedText.formatGenderLabel(person[0], person[5]));
      ChatHistory history = captured.history;
      String me = LocalizedText.t("Ben", "Me");
      String them = LocalizedText.t("O", "Them");
      String transcript;
      // The history object's monitor is held while its list is read, so code that locks the same
      // object cannot change the list mid-read. A conversation with no entries gives an empty
      // transcript.
      synchronized (history) {
        StringBuilder builder = new StringBuilder();
        for (Message entry : (List<Message>) history.conversations.getOrDefault(historyId, Collections.EMPTY_LIST)) {
          builder.append(entry.mine ? me : them);
          builder.append(" · ");
          builder.append(entry.text);
          builder.append('\n');
        }
        transcript = builder.toString();
      }
      addLabel(transcript);
      addModerationButtons(historyId, false, new MainActivityAction(this, 18));
    }
    // The server-side history button is offered only when a bearer is stored.
    if (captured.getPref("bearer").isEmpty()) return; addPrimaryButton(LocalizedText.t("Sunucudaki kabul edilmiş sohbetleri oku", "View accepted conversations on the server"), new ActivityTask(this, captured, 2));
  }

  public final void showBluetoothPanel() {
    if (!checkChannel(false)) return; mode = 2;
    // The key is captured before the panel is built, so it describes the values shown on screen.
    stateKey = computeStateKey(); showBluetoothChats("direct");
    // If the device key cannot be created, the panel stops after its header.
    try { store.startSession(); } catch (Exception ex) { addLabel(LocalizedText.t("Cihaz anahtarı oluşturulamadı.", "Couldn't create the device key.")); return; }
    // An expiry of Long.MAX_VALUE means always visible. Any other expiry is shown as the 15-minute
    // mode.
    addLabel(LocalizedText.t("Görünürlük · ", "Visibility · ") + (store.isDiscoverable() ? (store.getUntil()==Long.MAX_VALUE?LocalizedText.t("Sürekli açık", "Always visible"):LocalizedText.t("15 dakika", "15 minutes")) : LocalizedText.t("Kapalı", "Off")));
    if (store.isDiscoverable()) addPrimaryButton(LocalizedText.t("Görünürlüğü kapat", "Hide my profile"), new MainActivityAction(this, 0));
    else { addPrimaryButton(LocalizedText.t("15 dakika görünür ol", "Be visible for 15 minutes"), new MainActivityAction(this, 7)); addButton(LocalizedText.t("Sürekli açık", "Always visible"), new MainActivityAction(this, 13), 0xFFE2EEEA, 0xFF123C38); }
    if (!store.lastError.isEmpty()) addLabel(BleScanner.describeError(store.lastError));
    // Incoming hellos are the ids whose "state.<id>" preference is "incoming". They are sorted
    // ascending by the value HelloTimeParser gives each id.
    DirectMeshSession room = store.session; ArrayList<String> senderIds = new ArrayList<>(); MeetSession session = room.prefs; for (String historyKey : session.prefs.getAll().keySet()) if (historyKey.startsWith("state.") && session.getPref(historyKey).equals("incoming")) senderIds.add(historyKey.substring("state.".length())); senderIds.sort(Comparator.comparingLong(new HelloTimeParser(room)));
    if (!senderIds.isEmpty()) { addText(LocalizedText.t("Gelen selamlar (", "Incoming hellos (") + senderIds.size() + ")", 20); for (String senderId : senderIds) { String[] sender = store.getNearbyPerson(senderId); ArrayList<String> common = TopicUtils.commonKeywords(store.getPref("interests"), sender[2]); addLabel(TextUtils.concat(LocalizedText.formatGenderLabel(sender[0], sender[5]), common.isEmpty() ? "" : LocalizedText.t("  ·  Ortak: ", "  ·  Shared: ") + String.join(", ", common))); addPrimaryButton(LocalizedText.t("Kabul et · ", "Accept · ") + sender[0], new MainActivityTask(this, senderId, 2)); addButton(LocalizedText.t("Reddet · ", "Decline · ") + sender[0], new MainActivityTask(this, senderId, 3), 0xFFE2EEEA, 0xFF123C38); }
    }
    addText(LocalizedText.t("Yakındaki profiller ve selamlar", "Nearby profiles and hellos"), 20);
    Set<String> local = store.isDiscoverable() ? store.session.listPeers(false) : Collections.<String>emptySet();
    Set<String> discovered = store.getDiscoveredIds();
    HashSet<String> neighbors = new HashSet<>(local); neighbors.addAll(discovered);
    // The list is the union of direct peers, relay-discovered peers and every id with a stored
    // state other than blocked or declined. substring(6) strips the "state." prefix.
    for (String key : store.prefs.getAll().keySet()) if (key.startsWith("state.") && !store.getPref(key).equals("blocked") && !store.getPref(key).equals("declined")) neighbors.add(key.substring(6));
    if (neighbors.isEmpty()) addLabel(LocalizedText.t("Görünür bir pilot yakındaysa burada listelenir.", "People nearby appear here when they have made their profiles visible."));
    // The shared-interest filter is on only when "filterShared" is exactly "1".
    boolean sharedOnly = "1".equals(store.getPref("filterShared"));
    addButton(sharedOnly ? LocalizedText.t("Filtre: yalnız ortak ilgi alanları (kapat)", "Shared interests filter is on · Turn off") : LocalizedText.t("Filtre: ortak ilgi alanı olanlar", "Filter by shared interests"), new SettingTask(this, sharedOnly, 2), 0xFFE2EEEA, 0xFF123C38);
    // Sort by signal strength; peers seen only through relay have no RSSI.
    HashMap<String, Integer> signalStrength = new HashMap<>();
    // Peers seen only through relay get Integer.MIN_VALUE, so ValueComparator orders them using
    // that value.
    for (String id : neighbors) { int rssi = local.contains(id) ? store.getRssi(id) : Integer.MIN_VALUE; signalStrength.put(id, rssi); }
    ArrayList<String> neighborIds = new ArrayList<>(neighbors); neighborIds.sort(new ValueComparator(signalStrength));
    // Blocked and declined peers are skipped again using the session state. With the filter on,
    // peers with no common keyword are hidden.
    for (String id : neighborIds) { if (store.session.stateOf(id).equals("blocked") || store.session.stateOf(id).equals("declined")) continue; String[] person = store.getNearbyPerson(id); ArrayList<String> overlap = TopicUtils.commonKeywords(store.getPref("interests"), person[2]); if (sharedOnly && overlap.isEmpty()) continue; String method = describePeer(id, local, discovered); String status = store.session.stateOf(id); addButton(TextUtils.concat(LocalizedText.formatGenderLabel(person[0], person[5]), (status.isEmpty()?"":"   ·   "+stateLabel(status)) + "   ·   "+method+(overlap.isEmpty()?"":LocalizedText.t("\n★ Ortak: ", "\n★ Shared: ")+String.join(", ", overlap))), new MainActivityTask(this, id, 4), 0xFFE2EEEA, 0xFF123C38); }
    addSwitch("extendedDiscovery", LocalizedText.t("Aktarımla keşif", "Extended discovery"), LocalizedText.t("Görünürken takma adınız, seçtiğiniz etiket ve ilgi alanlarınız izin veren telefonlar üzerinden başka pilotlara ulaşabilir. Bu kişilerle selamlaşabilirsiniz. Fotoğraf ve sohbet için önce kabul gerekir.", "While visible, your nickname, optional label and interests can reach other pilot members through opted-in phones. You can exchange hellos with them. Photos and chat require acceptance."));
    addLabel(LocalizedText.t("Görünürken, izin veren telefonlar üzerinden daha fazla kişiyle selamlaşabilirsiniz.", "While visible, you can exchange hellos with more people through phones that allow forwarding."));
    addButton(LocalizedText.t("Bluetooth seçenekleri", "Bluetooth options"), new ScreenTask(this, 3), 0xFFE2EEEA, 0xFF123C38);
  }

  public final void showProfile() {
    if (!store.hasInternetOrDirect()) { showMessage(LocalizedText.t("Bu hesap için etkin bir tanışma kanalı gerekiyor.", "This account needs an active way to meet people.")); showHome(); return; }
    showScreen("profile", LocalizedText.t("Profilim", "My profile"));
    String photo = store.getPref("photo");
    // The bounds are read first, without decoding pixels, so an oversized image is never fully
    // decoded.
    if (!photo.isEmpty()) try { byte[] decoded = Base64.getDecoder().decode(photo);
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(decoded, 0, decoded.length, bounds);
      // Only photos between 1 and 512 pixels on each side are shown.
      if (bounds.outWidth >= 1 && bounds.outHeight >= 1 && bounds.outWidth <= 512 && bounds.outHeight <= 512) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        // Invalid Base64 or an undecodable image is ignored, and the profile shows without a
        // photo.
        if (bitmap != null) { ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setContentDescription(LocalizedText.t("Profil fotoğrafı", "Profile photo")); content.addView(image, new LinearLayout.LayoutParams(dp(86), dp(86))); } } } catch (Exception ignored) {}
    addLabel(LocalizedText.t("Bluetooth fotoğrafını burada seç. Fotoğraf ve tanıtımın Selam kabul edilince paylaşılır.", "Choose your Bluetooth photo here. Your photo and bio are shared when a hello is accepted."));
    if (store.getPref("selfie").equals("true")) addLabel(LocalizedText.t("Canlı kare rozeti · yaş veya kimlik kanıtı değildir.", "Live photo badge · Does not verify age or identity."));
    // Nickname, bio and interests are limited to 40, 160 and 120 characters.
    EditText nick = addInput(40, LocalizedText.t("Takma ad", "Nickname"), store.getPref("nick")); addLabel(LocalizedText.t("Profil etiketi · isteğe bağlı", "Profile label · optional")); Spinner gender = new Spinner(this); LocalizedText.populateGenderSpinner(gender, store.getPref("gender")); gender.setMinimumHeight(dp(48)); content.addView(gender); addLabel(LocalizedText.t("Görünürken etiketiniz adınızın yanında yer alır.", "Your label appears beside your name when visible.")); EditText bio = addInput(160, LocalizedText.t("Kısa tanıtım", "Short bio"), store.getPref("bio")); EditText interests = addInput(120, LocalizedText.t("İlgi alanları (virgülle ayırın)", "Interests (separate with commas)"), store.getPref("interests"));
    addPrimaryButton(LocalizedText.t("Profili kaydet", "Save profile"), new UiTask2(this, nick, gender, bio, interests, 2));
    addButton(LocalizedText.t("Galeriden fotoğraf seç", "Choose a photo"), new MainActivityAction(this, 14), 0xFFE2EEEA, 0xFF123C38); addButton(LocalizedText.t("Canlı selfie karesi çek", "Take a live selfie"), new MainActivityAction(this, 15), 0xFFE2EEEA, 0xFF123C38);
    addLabel(LocalizedText.t("Canlı kare isteğe bağlıdır. Yalnız onayladığınız fotoğraf kaydedilir.", "A live photo is optional. Only the photo you approve is saved."));
  }

  public final JSONObject callSessionServer(MeetSession pilot, String route, JSONObject data) throws PackageManager.NameNotFoundException, IOException, JSONException {
    // Only send while the signed-in pilot account still matches this session.
    String sub = pilot.chatId; JSONObject lease = ApiClient.getCachedLease(this);
    // The request is sent only while the session's chatId equals the cached lease's "sub" and the
    // account is still a pilot. With no lease, the id is compared with an empty string.
    if (sub.equals(lease == null ? "" : lease.optString("sub")) && MeetSession.isPilot(this)) return UpdateUtils.sendPilotRequest(pilot.appContext, pilot.getPref("bearer"), route, data);
    ThrowUtil.fail(LocalizedText.t("Pilot oturumu değişti.", "Your pilot session has changed."));
    return null;
  }

  public final void queueAction(String operation, String id, String message) {
    // Only the operation "report" gets the report message; any other operation is announced as a
    // block. A refresh is queued after the action is enqueued.
    try { MeetSession captured = store; UpdateUtils.enqueueModeration(captured, operation, id, message); showMessage(operation.equals("report") ? LocalizedText.t("Şikâyet kaydedildi. Bağlantı kurulunca gönderilir.", "Report saved. It will be sent when you reconnect.") : LocalizedText.t("Kişi bu cihazda engellendi.", "This person is blocked on this device.")); worker.execute(new RefreshTask(captured, 1)); }
    catch (Exception ex) { showMessage(LocalizedText.t("İşlem kuyruğa alınamadı.", "Couldn't queue the action.")); }
  }

  @Override public final void onBackPressed() {
    // Home-style screens leave the activity. A thread returns to its source list, the options
    // screen returns to the Bluetooth panel, and everything else goes home.
    if (screen.equals("home") || screen.equals("direct")) super.onBackPressed();
    else if (screen.equals("thread")) { if (inThread) showOnline(); else showBluetoothPanel(); }
    else if (screen.equals("bluetooth-options")) showBluetoothPanel();
    else showHome();
  }

  @Override public final void onRequestPermissionsResult(int request, String[] names, int[] results) {
    super.onRequestPermissionsResult(request, names, results);
    // Code 15 is handled first, whatever the results, because notification permission is optional.
    if (request == 15) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        showMessage(LocalizedText.t("Görünürlüğü uygulamadan tek dokunuşla kapatabilirsiniz.",
            "You can turn off visibility with one tap in the app."));
      }
      return;
    }
    // Any denied permission stops the action with one message. An empty result array, as when the
    // dialog is cancelled, does nothing.
    for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) { showMessage(LocalizedText.t("İzin verilmedi.", "Permission denied.")); return; }
    if (results.length == 0) return;
    // The remembered mode is replayed for code 10 or 11. Code 12 retries the selfie flow.
    if (request == 10) applyVisibility(pendingAction);
    if (request == 11) startNearbyLocation(pendingAction);
    if (request == 12) startSelfie();
  }

  public final void syncSession() {
    MeetSession current = MeetSession.get(this);
    // The comparison is by reference. A different session object clears the peer, the online
    // lists, the selfie ticket and the notice, so one account's data never shows under another.
    if (store != current) { peerId = ""; nearby = new JSONArray(); peers = new JSONArray(); messages = new JSONArray(); selfieTicket = ""; store = current; notice = ""; }
    String account = ApiClient.getSignedInAccount(this);
    // The stored bearer mirrors ApiClient's signed-in account and is written only when it differs.
    if (!store.getPref("bearer").equals(account)) store.putPref("bearer", account);
  }

  @Override public final void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("selfieTicket", selfieTicket); }

  @Override public final void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Code 7731 is the ApiClient picker flow. Other codes are 13 for the gallery and 14 for the
    // selfie, and they need a successful result and an active channel.
    if (request != 7731) {
      if (result == RESULT_OK && data != null && store.hasInternetOrDirect()) {
        if (request == 13 && data.getData() != null) try { Bitmap picked = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), data.getData()), new PhotoHeaderListener());
          savePhoto(encodePhoto(picked), false); } catch (Exception ignored) { showMessage(LocalizedText.t("Fotoğraf okunamadı.", "Couldn't read the photo.")); }
        if (request == 14) { String frame = data.getStringExtra("frame");
          // The ticket is cleared before the submit request, so one ticket is never sent twice.
          if (frame != null) { if (selfieTicket.isEmpty()) savePhoto(frame, true); else { String ticket=selfieTicket; selfieTicket=""; runServerRequest(new SelfieSubmitter(this, ticket, frame), new MainActivityAction(this, 11)); } } }
      }
      return;
    }
    // The pending callback is taken only if ApiClient still refers to this activity. clearActivity
    // runs either way.
    ClickHandler pending=null; if (ApiClient.currentActivityRef.get() == this) pending=ApiClient.activeSession;
    ApiClient.clearActivity(this);
    if (pending == null || result != RESULT_OK || data == null || data.getData() == null) return;
    ApiClient.networkExecutor.execute(new UiTask3(this, data.getData(), pending, 0));
  }

  /**
   * shutdown lets queued tasks finish but accepts no new ones.
   */
  @Override public final void onDestroy() { worker.shutdown(); super.onDestroy(); }

  /**
   * A null array gives an empty string. For example, ["a","b"] gives "a, b".
   */
  public static String joinInterests(JSONArray array) {
    ArrayList<String> values = new ArrayList<>();
    if (array != null) for (int index = 0; index < array.length(); index++) values.add(array.optString(index));
    return String.join(", ", values);
  }

  /**
   * Any unknown state, including empty, is shown as "Nearby".
   */
  public static String stateLabel(String state) {
    switch (state) { case "outgoing": return LocalizedText.t("Selam bekliyor", "Hello pending"); case "incoming": return LocalizedText.t("Gelen selam", "Incoming hello"); case "accepted": return LocalizedText.t("Sohbet", "Conversation"); case "declined": return LocalizedText.t("Reddedildi", "Declined"); default: return LocalizedText.t("Yakında", "Nearby"); }
  }

  public final void runServerRequest(CheckedTask operation, Runnable after) {
    // The session is captured when the call is made, so the request uses the account active at
    // that time.
    if (requestBusy) { showMessage(LocalizedText.t("İstek sürüyor.", "Request in progress.")); return; } requestBusy = true; MeetSession captured = store; worker.execute(new UiTask(this, operation, captured, after, 2));
  }

  /*
   * 1: not a pilot account, 2: Bluetooth ready, 3: phone not linked yet,
   * 4: linked but no usable device permit, 5: Bluetooth not enabled for the account.
   */
  public final int resolveMode() {
    if (!MeetSession.isPilot(this)) return 1;
    boolean directEnabled = store.matchesSubscription("direct");
    // For example, direct enabled but not ready, with a non-empty "meet_device" field, gives 4.
    // Without that field it gives 3.
    boolean directChannel = directEnabled && store.isDirectReady(), deviceLinked = directEnabled && !ApiClient.getPilotField(store.appContext, "meet_device").isEmpty();
    if (!directEnabled) return 5;
    return directChannel ? 2 : deviceLinked ? 4 : 3;
  }

  public final boolean checkChannel(boolean online) {
    // Online uses the internet subscription, and Bluetooth uses isDirectReady. A refusal shows a
    // message and returns home.
    boolean allowed = online ? store.matchesSubscription("internet") : store.isDirectReady();
    if (!allowed) { showMessage(LocalizedText.t("Bu tanışma kanalı bu hesap ve cihaz için açık değil.", "This way of meeting people is unavailable on this account and device.")); showHome(); return false; }
    return true;
  }

  public final void addSettingsButtons() {
    addButton(LocalizedText.t("Dil / Language", "Language / Dil"),
        new MainActivityAction(this, 26),
        0xFFE2EEEA, 0xFF123C38);
    addButton(LocalizedText.t("Güncellemeleri denetle", "Check for updates"),
        new MainActivityAction(this, 27), 0xFFE2EEEA, 0xFF123C38);
    // Hidden placeholder for the update notice, found by its tag.
    LinearLayout updateNotice = new LinearLayout(this);
    updateNotice.setOrientation(LinearLayout.VERTICAL);
    // The placeholder is added before the update check starts, so it is already in the layout when
    // the check looks it up by tag.
    updateNotice.setTag("eser.apk.update.notice");
    updateNotice.setVisibility(View.GONE);
    content.addView(updateNotice);
    ApkUpdateChecker.checkForUpdatesInBackground(this);
    JSONObject lease = ApiClient.getCachedLease(this);
    String announcement = lease == null ? "" : lease.optString("announcement", "");
    if (!announcement.isEmpty()) addLabel(announcement);
    if (!notice.isEmpty()) addLabel(notice);
  }

  public static void syncProfile(MeetSession store) throws PackageManager.NameNotFoundException, IOException, JSONException {
    if (store.matchesSubscription("internet") && !store.getPref("bearer").isEmpty()) {
      // Local edits are uploaded first; otherwise the server profile is pulled.
      if (store.getPref("dirty").equals("1")) {
        String nick = store.getPref("nick");
        String bio = store.getPref("bio");
        String interests = store.getPref("interests");
        JSONArray tags = new JSONArray();
        // Interests are split on commas, trimmed, and empty parts dropped, keeping at most 8. For
        // example, "a, b,,c" becomes ["a","b","c"].
        for (String part : interests.split(",")) {
          String tag = part.trim();
          if (!tag.isEmpty() && tags.length() < 8) tags.put(tag);
        }
        JSONObject request = UpdateUtils.buildJson("nickname", nick, "bio", bio, "interests", tags);
        // Gender is sent only when it was edited, and the photo only when "photoDirty" is "1".
        if ("1".equals(store.getPref("genderDirty"))) request.put("gender", ApkUpdateChecker.normalizeGender(store.getPref("gender")));
        if (store.getPref("photoDirty").equals("1")) request.put("photo", store.getPref("photo"));
        JSONObject response = callServer(store, "profile/save", request);
        // Dirty flags are cleared only after callServer returns. If it throws, they stay set and
        // the upload is retried on the next sync.
        store.putPref("dirty", "");
        store.putPref("photoDirty", "");
        store.putPref("genderDirty", "");
        applyProfile(store, response);
        return;
      }
      JSONObject response = callServer(store, "profile/get", new JSONObject());
      // The server copy is applied only if no local edit was marked while the request was running.
      if (!"1".equals(store.getPref("dirty"))) applyProfile(store, response);
    }
  }

  // Scales the photo to at most 120 px and lowers JPEG quality until it fits in 12000 bytes.
  public static String encodePhoto(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Images are never enlarged. For example, 480×360 gives a scale of 0.25 and 120×90. Quality
    // steps 82, 72 … 12; if even 12 exceeds 12000 bytes, the last output is kept.
    double scale = Math.min(1.0, 120.0 / Math.max(width, height));
    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)),
        Math.max(1, (int) (height * scale)), true);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    for (int quality = 82; quality >= 12; quality -= 10) {
      stream.reset();
      scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream);
      if (stream.size() <= 12000) break;
    }
    return Base64.getEncoder().encodeToString(stream.toByteArray());
  }

  public static void applyProfile(MeetSession store, JSONObject profile) {
    // Every field is overwritten. A missing field becomes an empty string, or false for "selfie".
    store.putPref("gender", ApkUpdateChecker.normalizeGender(profile.optString("gender")));
    store.putPref("nick", profile.optString("nickname"));
    store.putPref("bio", profile.optString("bio"));
    store.putPref("interests", joinInterests(profile.optJSONArray("interests")));
    store.putPref("photo", profile.optString("photo"));
    store.putPref("selfie", Boolean.toString(profile.optBoolean("selfie")));
    store.updateProfile();
  }

  public static JSONObject callServer(MeetSession store, String route, JSONObject data) throws PackageManager.NameNotFoundException, IOException, JSONException {
    // The request is sent only when online meeting is enabled, using whatever bearer is stored.
    if (store.matchesSubscription("internet")) return UpdateUtils.sendPilotRequest(store.appContext, store.getPref("bearer"), route, data);
    ThrowUtil.fail(LocalizedText.t("İnternetli tanışma bu hesap için kapalı.", "Online dating is unavailable for this account."));
    return null;
  }

  /**
   * The action runs only from the positive button. Cancel just closes the dialog.
   */
  public final void confirmAlwaysVisible(Runnable action) {
    new AlertDialog.Builder(this).setTitle(LocalizedText.t("Sürekli görünürlük", "Stay visible"))
        .setMessage(LocalizedText.t("Sürekli çalışma pil tüketimini artırabilir. İstediğiniz an tek dokunuşla kapatabilirsiniz.",
            "Staying visible can use more battery. You can turn it off at any time with one tap."))
        .setPositiveButton(LocalizedText.t("Sürekli aç", "Stay visible"), new DialogActionListener2(action, 1))
        .setNegativeButton(LocalizedText.t("Vazgeç", "Cancel"), null).show();
  }

  public final void reloadSession() {
    MeetSession previous = store;
    syncSession();
    // Home is redrawn when the session changed, when home is already showing, or when the account
    // is no longer a pilot.
    if (previous != store || screen.equals("home") || !MeetSession.isPilot(this)) showHome();
    // A follow-up task is queued only when a bearer is present.
    if (!store.getPref("bearer").isEmpty()) { MeetSession current = store; worker.execute(new ActivityTask(this, current, 3)); }
  }

  public final void refreshPanel() {
    // Only the two Bluetooth screens are rebuilt; any other screen is left as it is.
    if (screen.equals("bluetooth-options")) { showBluetoothOptions(); return; }
    if (screen.equals("direct")) showBluetoothPanel();
  }

  public final int dp(float value) {
    // For example, with a density of 2.75, 21 dp becomes 57.75 and rounds to 58 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final EditText addInput(int maxLength, String label, String value) {
    addLabel(label);
    EditText field = new EditText(this);
    field.setText(value);
    field.setSingleLine(true);
    // The length filter stops typing past maxLength, and single-line mode keeps the field to one
    // row.
    field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    content.addView(field);
    return field;
  }

  public final void showMessage(String message) {
    // The text is kept in `notice` so the settings area can show it again after the toast
    // disappears.
    notice = message;
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

}
