/*
 * Manages account sign-in, registration and the signed lease that gates app features. All of it is
 * stored in one private preferences file, and it talks to a single fixed account server over JSON.
 * Network work runs on the single-thread networkExecutor and goes through requestJson, which turns
 * any non-200 reply into ApiException; fetchServerKey checks the server's public key against a
 * built-in hash before sign-in or refresh continues. A successful sign-in or refresh writes key,
 * sub, ticket, encrypted bearer and clock anchors through buildSessionEditor, and getCachedLease
 * re-verifies that ticket on every read. Writes that depend on earlier reads recheck the stored
 * settings under the ApiClient.class monitor, which the static synchronized methods also hold, so
 * a concurrent account or server change aborts the write instead of mixing two accounts.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.common.DeviceProof;
import org.quavoro.meet.MainActivity;
import org.quavoro.common.BuildConfig;

/**
 * Holds only static members and, being abstract, cannot be instantiated directly; every method
 * takes the Context or Activity it works on.
 */
public abstract class ApiClient {
    /**
     * One worker thread, so lease refreshes, status checks and other queued network tasks run one
     * after another in submission order rather than in parallel.
     */
    public static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    public static final Object lock = new Object();
    /**
     * Assigned elsewhere; clearActivity resets it to null together with currentActivityRef.
     */
    public static ClickHandler activeSession;
    /**
     * Keyed weakly by activity, so an entry disappears once its activity is garbage-collected;
     * showAccountStatus stores the account sub here when the denial reason is
     * subscription_required.
     */
    public static final WeakHashMap<Activity, String> subscriptionPrompts =
            new WeakHashMap<>();
    /**
     * Tracks the license dialog shown for each activity; the key is weak and the value is a weak
     * reference, so neither a finished activity nor a dropped dialog is kept alive by this map.
     */
    public static final WeakHashMap<Activity, WeakReference<AlertDialog>> accountDialogs =
            new WeakHashMap<>();
    /**
     * Starts empty; clearActivity clears it only when it still points at the activity being
     * released.
     */
    public static WeakReference<Activity> currentActivityRef = new WeakReference<>(null);

    public static void addLocalAccountButton(Activity activity, LinearLayout box, Runnable onSignedIn) {
        String base = AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL);
        boolean local = false;
        // Any exception from normalization leaves local false, so a malformed address also means
        // no button.
        try { local = AuthUtil.normalizeServerUrl(base).startsWith("http://"); }
        catch (Exception ignored) { }
        if (!local) return;
        Button button = addButton(activity, box, AuthUtil.localize(
                "Yerel kişisel hesabı aç", "Open personal pilot account"));
        button.setOnClickListener(new PersonalSignInClickListener(activity, button, onSignedIn, base, true));
    }

    public static void readAppFlags(Context context) {
        int flags = context.getApplicationInfo().flags;
    }

    /**
     * True only when getCachedLease returns a lease, which re-runs the clock check and the full
     * verifyLease on every call rather than reading a stored flag.
     */
    public static boolean hasValidLease(Context c) {
        return getCachedLease(c) != null;
    }

    /**
     * Posts a UiTask3 in mode 2, carrying the text and the deliver callback, to the activity's UI
     * thread; it can be called from any thread.
     */
    public static void postToMain(Activity a, Runnable deliver, String text) {
        a.runOnUiThread(new UiTask3(a, text, deliver, 2));
    }

    /**
     * Compares by identity so that an older activity being torn down does not clear the reference
     * or activeSession set by a newer one.
     */
    public static void clearActivity(Activity activity) {
        if (currentActivityRef.get() == activity) {
            currentActivityRef.clear(); activeSession = null;
        }
    }

    /**
     * True only for the pilot server with a stored sub and bearer and a recorded denial, either an
     * accessDenial message or a non-empty denialReason; if any piece is missing, showAccountStatus
     * falls back to the normal account menu.
     */
    public static boolean needsAccountStatus(Activity activity) {
        SharedPreferences prefs = getPrefs(activity, "android_meet");
        if (!isPilotServerSelected(activity)) return false;
        int flags = activity.getApplicationInfo().flags;
        return !prefs.getString("sub", "").isEmpty()
                && !AuthUtil.loadBearer(prefs).isEmpty()
                && (!prefs.getString("accessDenial", "").isEmpty()
                || !getDenialReason(activity).isEmpty());
    }

    /**
     * Returns the stored denialReason, or an empty string when none was recorded; refreshSession
     * and signInOrRegister write it from ApiException.errorCode.
     */
    public static String getDenialReason(Context c) {
        SharedPreferences prefs = getPrefs(c, "android_meet");
        String reason = prefs.getString("denialReason", "");
        int flagValue = RuntimeFlags.value;
        return reason;
    }

    /**
     * Shows why access is denied and, where a recheck can help, starts one in the background.
     * start and authError are passed through to ProfileLoadTask; when no denial applies the call
     * goes to showAccountMenu instead.
     */
    public static void showAccountStatus(Activity activity, Runnable start, boolean authError) {
        String reason = getDenialReason(activity);
        // Recorded before the needsAccountStatus check, so the subscription prompt is remembered
        // even when the status dialog itself is not shown.
        if ("subscription_required".equals(reason)) {
            subscriptionPrompts.put(activity, getAccountSub(activity));
        }
        if (!needsAccountStatus(activity)) { showAccountMenu(activity, start); return; }
        // Created up front because both the license-key button listener and the background task
        // are given this same instance.
        PeerSync sync = new PeerSync(activity);
        int flagValue = RuntimeFlags.value;
        LinearLayout box = createColumn(activity);
        // Picks the message by reason; unknown reasons fall to the default branch, which uses the
        // stored server message or an empty line when none was kept.
        String explanation = switch (getDenialReason(activity)) {
            case "subscription_required" -> AuthUtil.localize(
                    "Bu uygulamayı kullanmak için lisans gerekiyor.",
                    "You need a license to use this app.");
            case "policy_unavailable" -> AuthUtil.localize(
                    "Üyelik durumu güncellenemedi. İnternete bağlanınca yeniden kontrol edilir.",
                    "Could not refresh your membership. The app will check again when you are online.");
            case "apps_paused" -> AuthUtil.localize(
                    "Yönetici uygulamaya erişimi geçici olarak durdurdu.",
                    "The administrator temporarily paused access to this app.");
            default -> {
                SharedPreferences state = getPrefs(activity, "android_meet");
                String deniedMessage = state.getString("accessDenial", "");
                // adult_review_required gets a fixed text instead of the server message;
                // describeError uses the same wording.
                if ("adult_review_required".equals(state.getString("denialReason", "")))
                    yield AuthUtil.localize(
                            "Hesabınız kayıtlı. 18 yaşınızı doldurduğunuzu onaylayıp tekrar giriş yapın.",
                            "Your account is registered. Confirm you are 18 or older and sign in again.");
                // Example: accessDenial "Plan expired" with denialStatus 402 goes through
                // localizeStatus with 402; when no status was stored, 403 is used.
                yield deniedMessage.isEmpty()
                        ? ""
                        : AuthUtil.localizeStatus(deniedMessage, state.getInt("denialStatus", 403));
            }
        };
        TextView text = addTextLine(activity, box, explanation);
        // Paused access and an unavailable policy are not cleared by rechecking, so those reasons
        // get a plain dialog with no progress bar and no task.
        boolean canRefresh = !"apps_paused".equals(reason) && !"policy_unavailable".equals(reason);
        if (canRefresh) {
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            progress.setContentDescription(AuthUtil.localize(
                    "Hesap durumu kontrol ediliyor", "Checking account status"));
            box.addView(progress);
            // Hidden at first; ProfileLoadTask receives the button, so any later change to its
            // visibility happens there.
            Button enterLicense = addButton(activity, box,
                    AuthUtil.localize("Lisans anahtarını gir", "Enter license key"));
            enterLicense.setVisibility(View.GONE);
            // Built before the listener below is attached because ButtonClickListener needs this
            // dialog instance.
            AlertDialog status = new AlertDialog.Builder(activity)
                    .setTitle(AuthUtil.localize("Hesap durumu", "Account status"))
                    .setView(wrapInScrollView(activity, box))
                    .setPositiveButton(AuthUtil.localize("Kapat", "Close"), null).create();
            enterLicense.setOnClickListener(
                    new ButtonClickListener(status, activity, sync, start, 0));
            // Shown before the task is queued, so the dialog is already on screen when the task
            // starts with references to its progress bar, text and button.
            status.show();
            ProfileLoadTask apply = new ProfileLoadTask(sync, activity, status, progress, text,
                    start, authError, enterLicense);
            // Runs on the shared single thread, so it waits behind any earlier queued network
            // task.
            networkExecutor.execute(apply);
            return;
        }
        // Reached for apps_paused and policy_unavailable: a static message with only a Close
        // button.
        new AlertDialog.Builder(activity)
                .setTitle(AuthUtil.localize("Hesap durumu", "Account status"))
                .setView(wrapInScrollView(activity, box))
                .setPositiveButton(AuthUtil.localize("Kapat", "Close"), null).show();
    }

    /**
     * Queues at most one background lease refresh per 300 seconds. static synchronized locks
     * ApiClient.class, so this read-check-record step cannot interleave with other code holding
     * that monitor.
     */
    public static synchronized void refreshLeaseIfDue(Context c) {
        // Uses the application context because the queued task can outlive the caller's activity.
        Context context = c.getApplicationContext();
        SharedPreferences prefs = getPrefs(context, "android_meet");
        int flagValue = RuntimeFlags.value;
        synchronized (RuntimeFlags.class) { }
        long now = nowSeconds();
        long lastTry = prefs.getLong("lastTry", 0);
        // Throttle: with lastTry 1000, a call at now 1200 returns because 200 is below 300, and
        // one at 1300 proceeds. A lastTry in the future, as after the wall clock moves back, fails
        // the first test and does not block a refresh.
        if (lastTry <= now && now - lastTry < 300) return;
        // Needs a pilot server and a stored sub and bearer; without them nothing is queued and
        // lastTry stays untouched.
        if (!isPilotServerSelected(context) || prefs.getString("sub", "").isEmpty()) return;
        String existingBearer = AuthUtil.loadBearer(prefs);
        if (existingBearer.isEmpty()) return;
        // Recorded before the task is queued, so a failed or slow refresh still counts toward the
        // 300-second window.
        prefs.edit().putLong("lastTry", now).apply();
        String expected = prefs.getString("sub", "");
        // The sub and bearer are captured now and passed, with the application context, to UiTask3
        // in mode 3 on the network thread.
        networkExecutor.execute(new UiTask3(context, expected, existingBearer, 3));
    }

    /**
     * Renews the lease ticket for the current session on the calling thread and stores it only if
     * server, sub, key and bearer are still the ones the call started with. Every failure, checked
     * or not, is rethrown unchanged through sneakyThrow.
     */
    public static void refreshSession(Context c, String server, String expect, String bearer) {
        try {
            SharedPreferences prefs = getPrefs(c, "android_meet");
            // The key is read once here; the write path and the denial path compare against this
            // snapshot to detect a pairing change during the network calls.
            String key = prefs.getString("key", "");
            // verifyServerSession throws if the bearer no longer matches the stored one; otherwise
            // the returned address must equal server and expect must equal the stored sub.
            if (!server.equals(verifyServerSession(c, bearer))
                    || !expect.equals(getAccountSub(c)))
                throw new IllegalStateException(AuthUtil.localize(
                        "Oturum değişti.", "Your session changed."));
            // Called for its key checks and per-address pinning; the key value in the reply is
            // discarded.
            fetchServerKey(c, server, null).getString("key");
            // An empty stored key means no server key was ever saved for this session, so
            // buildSessionEditor would have no key to verify a ticket with.
            if (key.isEmpty()) throw new Exception(AuthUtil.localize(
                    "Önce yönetim ekranından laboratuvar imzasını eşleştirin.",
                    "Pair the pilot server's signature in the admin panel first."));
            try {
                String ticket = fetchLease(c, server, bearer).getString("ticket");
                // The network work is done; the recheck and the write happen under the
                // ApiClient.class monitor so they cannot interleave with a sign-in or another
                // refresh.
                synchronized (ApiClient.class) {
                    // Fails if the server, key or sub changed while the lease request was in
                    // flight, so a ticket for the old account is never stored over a new one.
                    checkSettingsUnchanged(c, server, key, expect);
                    verifyServerSession(c, bearer);
                    // buildSessionEditor verifies the ticket first and throws on a bad one, so
                    // nothing is written; the bearer is stored only in encrypted form and the
                    // plain entry is removed.
                    SharedPreferences.Editor editor = buildSessionEditor(c, expect, key, ticket)
                            .putString("bearer_enc", AuthUtil.encryptBearer(bearer))
                            .remove("bearer");
                    String normalizedBase;
                    try { normalizedBase = AuthUtil.normalizeServerUrl(server); }
                    catch (IllegalArgumentException exception) { throw new Exception(exception.getMessage()); }
                    // commit rather than apply so a failed write is reported to the caller instead
                    // of being lost silently.
                    if (!editor.putString("base", normalizedBase).commit())
                        throw new IOException(AuthUtil.localize(
                                "Giriş bu cihaza kaydedilemedi.",
                                "Could not save your sign-in on this device."));
                }
            } catch (ApiException exception) {
                // A 403 or 426 is saved as a denial only when server, sub, key and bearer are all
                // unchanged, so a stale reply never marks a different session as denied. Removing
                // the ticket makes getCachedLease stop finding a lease.
                synchronized (ApiClient.class) {
                    if ((exception.code == 426 || exception.code == 403)
                            && server.equals(AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL))
                            && expect.equals(getAccountSub(c))
                            && key.equals(prefs.getString("key", ""))
                            && bearer.equals(AuthUtil.loadBearer(prefs)))
                        prefs.edit().remove("ticket")
                                .putString("accessDenial", exception.getMessage())
                                .putInt("denialStatus", exception.code)
                                .putString("denialReason", exception.errorCode)
                                .commit();
                }
                // Rethrown after recording so the caller still sees the failure.
                throw exception;
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable without wrapping, which is why
            // refreshSession declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Requests a lease for this app and its installed version code. If the server asks for a
     * device proof, one is built and the request is retried exactly once; a failure of the retry
     * propagates.
     */
    public static JSONObject fetchLease(Context c, String server, String bearer)
            throws PackageManager.NameNotFoundException, JSONException, ApiException {
        // getVersionCode can throw NameNotFoundException, or ArithmeticException through
        // toIntExact, before any request is made.
        JSONObject body = new JSONObject().put("app", "android_meet")
                .put("version", getVersionCode(c));
        try {
            return requestJson(server, "/v1/control/lease", body, bearer);
        } catch (Exception exception) {
            // Only a missing device proof is retried; everything else propagates.
            if (!(exception instanceof ApiException api) || api.code != 403
                    || !"license_device_proof_required".equals(api.errorCode))
                throw exception;
        }
        // The same body is reused, so the retry sends app and version plus the proof;
        // buildDeviceProof itself makes one extra request to get a challenge.
        body.put("device_proof", buildDeviceProof(c, server, bearer, "lease"));
        return requestJson(server, "/v1/control/lease", body, bearer);
    }

    /**
     * Sends one request to base plus path and returns the parsed JSON reply. A null payload means
     * a GET with no body; an empty bearer means no Authorization header. Checked exceptions escape
     * through sneakyThrow, so callers can receive IOException or JSONException without declaring
     * them.
     */
    public static JSONObject requestJson(String base, String path,
            JSONObject payload, String bearer) {
        try {
            String normalizedBase;
            try { normalizedBase = AuthUtil.normalizeServerUrl(base); }
            catch (IllegalArgumentException exception) { throw new Exception(exception.getMessage()); }
            // The path is appended to the normalized base as plain text, so every path passed here
            // starts with a slash.
            URL target = new URL(normalizedBase.concat(path));
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            try {
                // Redirects are not followed, so a 3xx reply is read as an error status and
                // becomes an ApiException.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                // Only POSTs to these three paths get the longer wait; a GET to the same path
                // keeps 7000 ms.
                boolean slowStep = payload != null && (
                        "/v1/register/email-code".equals(path)
                                || "/v1/control/whop".equals(path)
                                || "/v1/control/lease".equals(path));
                // Example: a POST to /v1/control/lease may wait 21 seconds for data, a POST to
                // /v1/login only 7; connecting is capped at 5 seconds either way.
                connection.setReadTimeout(slowStep? 21000: 7000);
                connection.setUseCaches(false);
                if (!bearer.isEmpty())
                    connection.setRequestProperty("Authorization", "Bearer ".concat(bearer));
                // The body is written before getResponseCode, which sends the request and waits
                // for the status line.
                if (payload != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Any status other than exactly 200, including 201 or 204, is handled as an error
                // below.
                int code = connection.getResponseCode();
                // Error replies are read from the error stream, which can be null when the server
                // sent no body; a null stream leaves the body empty.
                try (InputStream in = code == HttpURLConnection.HTTP_OK
                        ? connection.getInputStream() : connection.getErrorStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[2048];
                    if (in != null) for (int count; (count = in.read(chunk)) != -1; ) {
                        // Caps the body at 32768 bytes: with full 2048-byte reads the 16th chunk
                        // brings the total to exactly 32768 and is allowed, and any further byte
                        // throws.
                        if (bytes.size() + count > 32 * 1024) throw new Exception(
                                AuthUtil.localize("Yanıt boyutu aşıldı.",
                                        "The server response exceeded the size limit."));
                        bytes.write(chunk, 0, count);
                    }
                    // An empty body parses as an empty object, so a bodiless 200 returns {} and
                    // callers' getString calls then throw JSONException.
                    JSONObject result = bytes.size() == 0 ? new JSONObject()
                            : new JSONObject(bytes.toString("UTF-8"));
                    // Errors carry the status, the server's error text or a localized fallback,
                    // and the reason field, which is empty when absent.
                    if (code != HttpURLConnection.HTTP_OK) {
                        String reason = result.optString("reason", "");
                        throw new ApiException(code,
                                result.optString("error", AuthUtil.localize(
                                        "Hizmet isteği reddetti.",
                                        "The service rejected the request.")),
                                reason);
                    }
                    return result;
                }
            } finally { connection.disconnect(); }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the stored bearer only when the pilot server is selected and account equals the
     * stored sub; an empty or different account gets an empty string.
     */
    public static String getBearerForAccount(Context c, String account) {
        readAppFlags(c);
        if (isPilotServerSelected(c) && !account.isEmpty() && account.equals(getAccountSub(c))) {
            return AuthUtil.loadBearer(getPrefs(c, "android_meet"));
        }
        return "";
    }

    /**
     * Saves a completed sign-in under the ApiClient.class monitor after checking that base, key
     * and sub still equal the values the form started with. Pending email challenge fields are
     * cleared in the same commit.
     */
    public static void saveSignIn(Context c, String expectBase, String expectKey,
            String expectEmail, String key, String email, String bearer, JSONObject lease) throws JSONException {
        synchronized (ApiClient.class) {
            checkSettingsUnchanged(c, expectBase, expectKey, expectEmail);
            // buildSessionEditor verifies the lease ticket against email and key first, so an
            // invalid ticket throws before anything is written.
            SharedPreferences.Editor editor = buildSessionEditor(c, email, key, lease.getString("ticket"))
                            .remove("otpOrigin").remove("otpEmail")
                            .remove("otpNickname").remove("otpUntil")
                            .putString("base", expectBase)
                            .putString("bearer_enc", AuthUtil.encryptBearer(bearer))
                            .remove("bearer");
            // commit's false result becomes an exception so the caller does not report a sign-in
            // that was not saved.
            if (!editor.commit()) throw new IllegalStateException(AuthUtil.localize(
                    "Giriş bu cihaza kaydedilemedi.",
                    "Could not save your sign-in on this device."));
        }
    }

    /**
     * Prefilled with the normalized built-in address; the neutral button and Save both hand off to
     * listener classes, and the Save listener receives the field to read from.
     */
    public static void showServerAddressDialog(Activity activity) {
        TextView field = new EditText(activity);
        field.setSingleLine(true);
        field.setText(AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL));
        field.setHint(AuthUtil.localize("https://sunucu.ornek.com", "https://server.example.com"));
        new AlertDialog.Builder(activity).setTitle(AuthUtil.localize("Sunucu adresi", "Server address"))
                .setMessage(AuthUtil.localize(
                        "İnternet sunucusu için https:// adresi girin. USB/yerel deneme için http://127.0.0.1:8765 kalabilir.",
                        "Enter an https:// address for the online server. For local USB testing, keep http://127.0.0.1:8765."))
                .setView(field).setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null)
                .setNeutralButton(AuthUtil.localize("Yerel (USB)", "Local (USB)"),
                        new DialogActionListener2(activity, 0))
                .setPositiveButton(AuthUtil.localize("Kaydet", "Save"),
                        new ServerDialogListener(activity, field, 0)).show();
    }

    /**
     * Empty without a valid lease; otherwise returns the stored bearer value.
     */
    public static String getSignedInAccount(Context c) {
        if (!hasValidLease(c)) return "";
        return AuthUtil.loadBearer(getPrefs(c, "android_meet"));
    }

    /**
     * Math.toIntExact throws ArithmeticException when the long version code does not fit in an
     * int, instead of truncating it.
     */
    public static int getVersionCode(Context c) throws PackageManager.NameNotFoundException {
        return Math.toIntExact(c.getPackageManager().getPackageInfo(
                c.getPackageName(), 0).getLongVersionCode());
    }

    /**
     * Empty for any non-pilot server, even when a sub is stored.
     */
    public static String getAccountSub(Context c) {
        return isPilotServerSelected(c)
                ? getPrefs(c, "android_meet").getString("sub", "") : "";
    }

    /**
     * Reads a field from the cached lease only for a pilot lease whose meet_channel is direct;
     * every other case, and a missing field, gives an empty string.
     */
    public static String getPilotField(Context c, String name) {
        JSONObject lease = getCachedLease(c);
        return lease != null && lease.optBoolean("pilot", false)
                && "direct".equals(lease.optString("meet_channel", ""))
                ? lease.optString(name, "") : "";
    }

    /**
     * Turns the picked image into Base64 of a 256 by 256 JPEG whose compressed size is at most
     * 45000 bytes. The stream is opened twice: once to read only the dimensions, once to decode a
     * downsampled bitmap.
     */
    public static String encodeProfileImage(MainActivity activity, Uri picked) throws IOException {
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so large
        // images can be measured cheaply.
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(picked)) {
            BitmapFactory.decodeStream(in, null, dimensions);
        }
        // Non-positive dimensions mean the bounds pass could not read an image from the stream.
        if (Math.min(dimensions.outWidth, dimensions.outHeight) <= 0) {
            ThrowUtil.throwIoException(AuthUtil.localize("resim yok", "no image"));
            return null;
        }
        Bitmap decoded = null;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles inSampleSize until the longest side divided by it is at most 1536. Example: a
        // 4000 px side needs 4, since 4000 and 2000 exceed 1536 and 1000 does not.
        int largestSide = Math.max(dimensions.outWidth, dimensions.outHeight);
        while (largestSide / decode.inSampleSize > 1536) decode.inSampleSize *= 2;
        try (InputStream in = activity.getContentResolver().openInputStream(picked)) {
            decoded = BitmapFactory.decodeStream(in, null, decode);
        }
        if (decoded == null) {
            ThrowUtil.throwIoException(
                    AuthUtil.localize("resim çözülemedi", "could not decode the image"));
            return null;
        }
        // Crops the largest centered square: a 1000 by 750 bitmap gives a 750 square starting at x
        // 125, y 0.
        int square = Math.min(decoded.getWidth(), decoded.getHeight());
        Bitmap centered = Bitmap.createBitmap(decoded, (decoded.getWidth() - square) / 2,
                (decoded.getHeight() - square) / 2, square, square);
        Bitmap cropped = Bitmap.createScaledBitmap(centered, 256, 256, true);
        // Tries qualities 85, 70, 55 and 40 in that order and returns the first result within
        // 45000 bytes.
        for (int quality = 85; quality >= 40; quality -= 15) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, quality, output);
            // Uses the standard Base64 alphabet with padding, unlike the URL-safe form accepted
            // for setup codes.
            if (output.size() <= 45000)
                return Base64.getEncoder().encodeToString(output.toByteArray());
        }
        ThrowUtil.throwIoException(
                AuthUtil.localize("resim çok büyük", "the image is too large"));
        return null;
    }

    /**
     * static synchronized, so it holds the same ApiClient.class monitor as the sign-in writes
     * while it runs.
     */
    public static synchronized void setServerAddress(Context c, String value) {
        // Null, empty or whitespace-only input is rejected before normalization is attempted.
        if (value == null || value.trim().isEmpty())
            throw new IllegalArgumentException(AuthUtil.localize(
                    "Sunucu adresini girin.", "Enter the server address."));
        String normalized = AuthUtil.normalizeServerUrl(value);
        // Only the built-in address is accepted; any other normalized value throws.
        if (!AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL).equals(normalized))
            throw new IllegalArgumentException(AuthUtil.localize(
                    "Sunucu adresi bu sürümde sabittir.",
                    "The server address is fixed in this build."));
        if (normalized.equals(AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL))) return;
        if (!getPrefs(c, "android_meet").edit()
                .putString("server", normalized).remove("base").remove("key").remove("sub")
                .remove("ticket").remove("lastTry").remove("accessDenial")
                .remove("denialReason").remove("bearer_enc")
                .remove("bearer").commit())
            throw new IllegalStateException(AuthUtil.localize(
                    "Sunucu ayarı kaydedilemedi.", "Could not save the server setting."));
    }

    /**
     * Accepts two spellings of a 32-byte value and returns the bytes, ignoring surrounding
     * whitespace. Anything else throws IllegalArgumentException with the invitation message.
     */
    public static byte[] parseSetupCode(String value) {
        String trimmed = value.trim();
        // 64 hex digits in either case become 32 bytes, two digits per byte; the cast stores
        // values above 127 as negative bytes.
        if (trimmed.matches("[0-9a-fA-F]{64}")) {
            byte[] bytes = new byte[32];
            for (int index = 0; index < 32; index++) {
                int offset = index * 2;
                bytes[index] = (byte) Integer.parseInt(trimmed.substring(offset, offset + 2), 16);
            }
            return bytes;
        }
        // 43 URL-safe Base64 characters carry 258 bits, enough for 32 bytes with 2 bits left over.
        if (trimmed.matches("ESER1-[A-Za-z0-9_-]{43}")) {
            // Drops the six-character prefix, leaving exactly the 43 encoded characters.
            String encoded = trimmed.substring(6);
            byte[] bytes = Base64.getUrlDecoder().decode(encoded);
            // Accept only the canonical unpadded encoding of a 32-byte value.
            if (bytes.length == 32
                    && Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(encoded)) {
                return bytes;
            }
        }
        throw new IllegalArgumentException(AuthUtil.localize(
                "Davetinizdeki kurulum kodunu eksiksiz girin.",
                "Enter the full setup code from your invitation."));
    }

    /**
     * Returns internet or direct from a pilot lease; any other stored value, a non-pilot lease or
     * no lease at all gives an empty string.
     */
    public static String getMeetChannel(Context c) {
        JSONObject lease = getCachedLease(c);
        if (lease == null || !lease.optBoolean("pilot", false)) return "";
        String value = lease.optString("meet_channel", "");
        return "internet".equals(value) || "direct".equals(value) ? value : "";
    }

    /**
     * Exposes the stored server key only while the lease's channel is direct.
     */
    public static synchronized String getDirectKey(Context c) {
        return "direct".equals(getMeetChannel(c))
                ? getPrefs(c, "android_meet").getString("key", "") : "";
    }

    public static boolean isPilotServerSelected(Context c) {
        String official = AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL);
        return official.equals(getPrefs(c, "android_meet").getString("base", "http://127.0.0.1:8765"));
    }

    /**
     * Throws unless the pilot server is selected and bearer is non-empty and equal to the stored
     * one; on success returns the normalized built-in address, which refreshSession compares with
     * its server argument.
     */
    public static synchronized String verifyServerSession(Context c, String bearer) {
        if (!isPilotServerSelected(c) || bearer.isEmpty() || !bearer.equals(
                AuthUtil.loadBearer(getPrefs(c, "android_meet"))))
            throw new IllegalStateException(AuthUtil.localize(
                    "Bu sunucu için yeniden giriş yapın.", "Sign in again for this server."));
        return AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL);
    }

    /**
     * Builds the sign-in form. action 2 adds registration fields and the email code row, action 3
     * asks for a setup code and leaves out the advanced section, and other values give a plain
     * sign-in; a non-null verifyEmail switches to verifying an existing account. The rest of the
     * flow runs in SignUpShowListener once the dialog is shown.
     */
    public static void showAuthDialog(Activity activity, Runnable start,
            int action, String verifyEmail, String verifyPassword) {
        String mode = verifyEmail != null ? AuthUtil.localize("E-postamı doğrula", "Verify my email")
                : AuthUtil.localize(action == 2 ? "Kayıt Ol" : "Giriş Yap",
                action == 2 ? "Create account" : "Sign in");
        boolean setupSignIn = action == 3;
        String title = setupSignIn ? AuthUtil.localize(
                "Kurulum koduyla giriş", "Sign in with a setup code") : mode;
        int flags = activity.getApplicationInfo().flags;
        SharedPreferences prefs = getPrefs(activity, "android_meet");
        // Base, key and sub are captured as the form opens and passed on, so a later sign-in can
        // detect that settings changed while the form was open.
        String expectedBase = AuthUtil.normalizeServerUrl(
                BuildConfig.SERVER_URL);
        String expectedKey = prefs.getString("key", "");
        String expectedSub = prefs.getString("sub", "");
        LinearLayout box = createColumn(activity);
        // A one-element array lets listeners created before the dialog reach it later; slot 0 is
        // filled just before show.
        AlertDialog[] holder = new AlertDialog[1];
        EditText nickname = null, code = null;
        Button send = null, picture = null;
        // Mutable holder for the picked photo; PhotoPickClickListener and the show listener both
        // receive it. Empty means no photo.
        String[] imageBase64 = { "" };
        if (action == 2) {
            nickname = addLabeledField(activity, box, AuthUtil.localize("Takma ad", "Nickname"), false);
            nickname.setHint(AuthUtil.localize("Örn. Ayşe", "e.g. Alex"));
            picture = addButton(activity, box, AuthUtil.localize("Profil resmi seç (isteğe bağlı)", "Choose profile photo (optional)"));
            TextView privacy = new TextView(activity);
            privacy.setText(AuthUtil.localize(
                    "Bu fotoğraf hesabına kaydedilir. Bluetooth için Profilim bölümünden ayrıca fotoğraf seçebilirsin.",
                    "This is your account photo. Choose your Bluetooth photo separately under My profile."));
            box.addView(privacy);
            picture.setOnClickListener(new PhotoPickClickListener(activity, imageBase64, picture));
        }
        EditText email = addLabeledField(activity, box, AuthUtil.localize("E-posta", "Email"), false);
        EditText password = addLabeledField(activity, box, AuthUtil.localize("Parola", "Password"), true);
        if (action == 2) {
            send = new Button(activity);
            send.setAllCaps(false);
            send.setText(AuthUtil.localize("Doğrulama kodu gönder", "Send verification code"));
            code = new EditText(activity);
            code.setSingleLine(true);
            code.setHint(AuthUtil.localize("E-postadaki 6 haneli kod", "6-digit code from your email"));
            code.setInputType(InputType.TYPE_CLASS_NUMBER);
            TextView codeLabel = new TextView(activity);
            codeLabel.setText(AuthUtil.localize("Doğrulama kodu", "Verification code"));
            // Inserts the send button, label and code field directly below the email field,
            // pushing the password row down. Example: with email at index 5 they take indices 6, 7
            // and 8.
            int emailRow = box.indexOfChild(email);
            box.addView(send, emailRow + 1);
            box.addView(codeLabel, emailRow + 2);
            box.addView(code, emailRow + 3);
        }
        CheckBox showPassword = new CheckBox(activity);
        showPassword.setText(AuthUtil.localize("Parolayı göster", "Show password"));
        box.addView(showPassword);
        showPassword.setOnCheckedChangeListener(new CheckChangeListener(password, 0));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Restores a pending email challenge only if it was for the same server and otpUntil is
        // still in the future; nickname is non-null here because this requires action 2.
        boolean hasEmailChallenge = action == 2 && expectedBase.equals(prefs.getString("otpOrigin", ""))
                && prefs.getLong("otpUntil", 0) > nowSeconds();
        if (hasEmailChallenge) {
            email.setText(prefs.getString("otpEmail", ""));
            nickname.setText(prefs.getString("otpNickname", ""));
        }
        Spinner profileLabel = new Spinner(activity);
        if (action == 2) {
            addTextLine(activity, box, AuthUtil.localize(
                    "Profil etiketi · isteğe bağlı", "Profile label · optional"));
            AuthUtil.populateGenderSpinner(profileLabel, "");
            box.addView(profileLabel);
            addTextLine(activity, box, AuthUtil.localize(
                    "Görünürken seçtiğiniz etiket adınızın yanında görünür.",
                    "When visible, your label appears beside your nickname."));
        }
        if (verifyEmail != null) {
            email.setText(verifyEmail);
            email.setEnabled(false);
            password.setText(verifyPassword);
            addTextLine(activity, box, AuthUtil.localize("Mevcut hesabınızı doğrulamak için e-posta kodunu girin.", "Enter the code from your email to verify your existing account."));
        } else if (action == 2) {
            addTextLine(activity, box, AuthUtil.localize("Parola: en az 8 karakter, içinde en az bir harf ve bir rakam olsun (en fazla 64).", "Use 8–64 characters, including at least one letter and one number."));
        }
        // Null unless action is 3; the show listener receives the possibly null reference.
        EditText setupCode = setupSignIn ? addLabeledField(activity, box,
                AuthUtil.localize("Kurulum kodu", "Setup code"), false) : null;
        if (setupSignIn) addTextLine(activity, box, AuthUtil.localize(
                "Özel pilot sunucunuzun kurulum kodunu girin. Bağlantı ayarı başarılı girişten sonra kaydedilir.",
                "Enter your private pilot server’s setup code. The connection is saved after you sign in."));
        CheckBox adult = new CheckBox(activity);
        adult.setText(AuthUtil.localize("18 yaşımı doldurdum.", "I am at least 18 years old."));
        box.addView(adult);
        // Empty and hidden at first; the polite live region set below makes screen readers
        // announce text placed in it later.
        TextView link = addTextLine(activity, box, "");
        link.setVisibility(View.GONE);
        Button complete = addButton(activity, box, AuthUtil.localize("E-postamı doğrula", "Verify my email"));
        complete.setVisibility(View.GONE);
        // Passed to the show listener as one group; entries for fields this mode does not create
        // are null.
        var fieldViews = new View[]{ email, password, setupCode, adult,
                nickname, code, send, picture, profileLabel };
        // Registration only; send is non-null exactly when action is 2.
        if (action == 2) send.setOnClickListener(new SendCodeClickListener(
                email, nickname, link, send, activity, expectedBase, prefs, holder));
        // The setup-code form has no advanced section, so it offers no path to open another
        // setup-code form from itself.
        if (!setupSignIn) {
            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setVisibility(View.GONE);
            Button toggle = new Button(activity);
            toggle.setAllCaps(false);
            toggle.setText(AuthUtil.localize("Gelişmiş ayarlar ▸", "Advanced settings ▸"));
            box.addView(toggle);
            box.addView(details);
            toggle.setOnClickListener(new ActionClickListener(details, toggle, 0));
            Button server = addButton(activity, details,
                    AuthUtil.localize("Sunucu adresi", "Server address"));
            Button setupSwitch = addButton(activity, details,
                    AuthUtil.localize("Kurulum koduyla giriş", "Sign in with a setup code"));
            Button offline = addButton(activity, details,
                    AuthUtil.localize("Çevrimdışı giriş", "Offline sign-in"));
            Button deviceCode = addButton(activity, details,
                    AuthUtil.localize("Kişisel erişim için cihaz kodu", "Device code for personal access"));
            deviceCode.setOnClickListener(new ActionClickListener(deviceCode, activity));
            // Adds nothing unless the server address is plain http; when added, its callback
            // reaches the dialog through holder.
            addLocalAccountButton(activity, details, new DispatchRunnable(holder, start, 0));
            // The server button exists with a listener but is hidden from the start.
            server.setVisibility(View.GONE);
            server.setOnClickListener(new ActionClickListener(holder, activity, 1));
            setupSwitch.setOnClickListener(new DialogButtonListener(holder, activity, start, 0));
            offline.setOnClickListener(new DialogButtonListener(holder, activity, start, 1));
        }
        ScrollView scroll = wrapInScrollView(activity, box);
        link.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The positive button is created without a listener; the show listener receives the dialog
        // and every field, so the action for that button is set up there.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
                .setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null)
                .setPositiveButton(mode, null).create();
        holder[0] = dialog;
        // The dismiss listener receives only the activity.
        dialog.setOnDismissListener(new DismissListener(activity));
        dialog.setOnShowListener(new SignUpShowListener(dialog, setupSignIn, setupCode, password, activity, email, action == 2, nickname, code, verifyEmail,
                profileLabel, imageBase64, adult, link, scroll, fieldViews, expectedBase,
                expectedKey, expectedSub, action, start, complete));
        dialog.show();
    }

    /**
     * Signs in or registers against server, then fetches a lease and saves the session. The server
     * key is checked against expectedHash first, and expectedKey and expectedSub are the values
     * the form saw, so any account change during the flow aborts the write.
     */
    public static void signInOrRegister(Context context, String server, String login, String password,
            boolean adult, byte[] expectedHash, String expectedKey, String expectedSub, int action,
            JSONObject extra) throws PackageManager.NameNotFoundException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException, JSONException, PackageException,
            ApiException {
        SharedPreferences prefs = getPrefs(context, "android_meet");
        JSONObject keyResponse = fetchServerKey(context, server, expectedHash);
        String key = keyResponse.getString("key");
        if (action == 2) {
            // Registration needs email_verification of at least 1; a missing field reads as 0 and
            // fails.
            if (keyResponse.optInt("email_verification", 0) < 1) {
                throw new IllegalStateException(AuthUtil.localize(
                        "Sunucu e-posta doğrulamasını desteklemiyor. Sunucuyu güncelleyin.",
                        "The server does not support email verification. Update the server."));
            }
            JSONArray bounds = keyResponse.optJSONArray("registration_password_bounds");
            // The server's password bounds must span at least 8 to 64: [8, 64] or [6, 128] pass,
            // [10, 64] fails because its minimum is above 8, and a missing or three-element array
            // fails.
            if (bounds == null || bounds.length() != 2 || bounds.optInt(0, 0) > 8
                    || bounds.optInt(1, 0) < 64) {
                throw new IllegalStateException(AuthUtil.localize(
                        "Bilgisayardaki pilot sunucusu eski. Yeni Windows paketinden hizmeti yeniden başlatın.",
                        "The pilot server on the PC is out of date. Restart it from the new Windows package."));
            }
        }
        // Checked again after the key fetch, so settings changed while the key request ran stop
        // the flow before credentials are sent.
        checkSettingsUnchanged(context, server, expectedKey, expectedSub);
        JSONObject body = new JSONObject().put("login", login).put("password", password);
        String path;
        // Three request shapes: registration posts to /v1/register with app, adult and every extra
        // field; sign-in with the adult box posts to /v1/login; other sign-ins post to
        // /v1/control/login with the app id.
        if (action == 2) {
            body.put("app", "android_meet").put("adult", adult);
            // Extra fields are copied after login, password, app and adult, so an extra key with
            // one of those names replaces that value.
            Iterator<String> names = extra.keys();
            while (names.hasNext()) {
                String name = names.next();
                body.put(name, extra.get(name));
            }
            path = "/v1/register";
        } else if (adult) {
            body.put("adult", true);
            path = "/v1/login";
        } else {
            body.put("app", "android_meet");
            path = "/v1/control/login";
        }
        // Sent with no bearer; the reply must contain account and token or getString throws.
        JSONObject session = requestJson(server, path, body, "");
        String account = session.getString("account");
        String token = session.getString("token");
        JSONObject lease;
        try {
            lease = fetchLease(context, server, token);
        } catch (ApiException exception) {
            // A 403 or 426 for the lease still stores the account when it is the same account or
            // the device had none, so the status screen can show the denial afterwards.
            synchronized (ApiClient.class) {
                checkSettingsUnchanged(context, server, expectedKey, expectedSub);
                // sameAccount needs both the server key and the returned account to equal what the
                // form started with.
                boolean sameAccount = key.equals(expectedKey) && account.equals(expectedSub);
                // Example: a fresh install with empty key and sub gives true; an existing pilot
                // sign-in with a stored key gives false, leaving only sameAccount to allow the
                // write.
                boolean noPriorAccount = !(isPilotServerSelected(context)
                        && (!expectedKey.isEmpty() || !expectedSub.isEmpty()));
                if ((exception.code == 403 || exception.code == 426) && (sameAccount || noPriorAccount)) {
                    String message = (action == 2
                            ? AuthUtil.localize("Hesabınız oluşturuldu. ", "Your account has been created. ")
                            : "") + describeError(exception);
                    // Stores credentials and the denial together and removes any ticket, so
                    // needsAccountStatus becomes true and getCachedLease finds no lease.
                    if (!prefs.edit().putString("key", key).putString("sub", account)
                            .putString("bearer_enc", AuthUtil.encryptBearer(token)).remove("bearer")
                            .putString("base", server).remove("ticket")
                            .putString("accessDenial", exception.getMessage())
                            .putInt("denialStatus", exception.code)
                            .putString("denialReason", exception.errorCode).commit()) {
                        throw new IllegalStateException(AuthUtil.localize(
                                "Hesap durumu bu cihaza kaydedilemedi.",
                                "Could not save the account status on this device."));
                    }
                    // Carries the readable message, prefixed for registration with the
                    // account-created sentence.
                    throw new PackageException(message);
                }
            }
            // Other ApiExceptions: sign-in rethrows them as they are, registration reports the
            // created account with the error and a sign-in-later hint. Exceptions thrown inside
            // this catch block are not caught by the following catch clause.
            if (action != 2) throw exception;
            throw new IllegalStateException(
                    AuthUtil.localize("Hesabınız oluşturuldu. ", "Your account has been created. ")
                            + describeError(exception)
                            + AuthUtil.localize(" Daha sonra giriş yapabilirsiniz.", " You can sign in later."));
        } catch (Exception exception) {
            // Catches non-API failures from fetchLease, including IOException rethrown unchecked
            // by requestJson; registration already succeeded on the server, so it reports that
            // instead of the raw error.
            if (action == 2) {
                throw new IllegalStateException(AuthUtil.localize(
                        "Hesabınız oluşturuldu. Oturum açmak için Giriş yap seçeneğini kullanın.",
                        "Your account has been created. Select Sign in to continue."));
            }
            throw exception;
        }
        // Reached only with a lease; saveSignIn rechecks the settings and verifies the ticket
        // before committing.
        saveSignIn(context, server, expectedKey, expectedSub, key, account, token, lease);
    }

    /**
     * Adds a label and a single-line field below it; the generated id lets setLabelFor tie the
     * label to the field for accessibility services.
     */
    public static EditText addLabeledField(Activity activity, LinearLayout parent,
            String label, boolean password) {
        TextView title = new TextView(activity);
        title.setText(label);
        parent.addView(title);
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setId(View.generateViewId());
        title.setLabelFor(edit.getId());
        // Password fields mask input; other fields have suggestions turned off.
        edit.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        parent.addView(edit);
        return edit;
    }

    /**
     * Collects an offline package and a setup code; SetupClickListener receives both fields, the
     * activity and onGranted for when Verify is tapped.
     */
    public static void showOfflineSignIn(Activity a, Runnable onGranted) {
        LinearLayout box = createColumn(a);
        EditText pass = addLabeledField(a, box,
                AuthUtil.localize("Çevrimdışı giriş paketi (JSON)", "Offline access package (JSON)"), false);
        EditText code = addLabeledField(a, box,
                AuthUtil.localize("Kurulum kodu", "Setup code"), false);
        new AlertDialog.Builder(a)
                .setTitle(AuthUtil.localize("Çevrimdışı giriş", "Offline sign-in"))
                .setView(wrapInScrollView(a, box))
                .setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null)
                .setPositiveButton(AuthUtil.localize("Doğrula", "Verify"),
                        new SetupClickListener(pass, code, a, onGranted))
                .show();
    }

    /**
     * setAllCaps(false) keeps the label in the given case instead of the platform's default
     * uppercase for buttons.
     */
    public static Button addButton(Activity activity, LinearLayout parent, String label) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        parent.addView(button); return button;
    }

    public static TextView addTextLine(Activity activity, LinearLayout parent, String text) {
        TextView line = new TextView(activity);
        line.setText(text);
        parent.addView(line); return line;
    }

    /**
     * A vertical column with 20 dp of padding on every side.
     */
    public static LinearLayout createColumn(Activity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels and truncates: density 2.0 gives 40 px, 2.625 gives 52.
        int padding = (int) (20 * a.getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        return box;
    }

    /**
     * The ScrollView holds the single column so long forms can scroll inside a dialog.
     */
    public static ScrollView wrapInScrollView(Activity activity, LinearLayout box) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        return scroll;
    }

    /**
     * Every caller here passes android_meet, so all state lives in the private file
     * lab_rights_android_meet.
     */
    public static SharedPreferences getPrefs(Context c, String appId) {
        return c.getSharedPreferences("lab_rights_" + appId, Context.MODE_PRIVATE);
    }

    /**
     * Truncates to whole seconds; stored times and lease iat and exp are all compared in this
     * unit.
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns the verified lease for the pilot server, or null. The stored ticket is re-verified
     * on each call, and any verification exception is swallowed and yields null.
     */
    public static JSONObject getCachedLease(Context context) {
        SharedPreferences prefs = getPrefs(context, "android_meet");
        JSONObject lease = null;
        if (isPilotServerSelected(context)) {
            // anchoredWall and anchoredElapsed are written together by buildSessionEditor whenever
            // a ticket is saved.
            long anchorWall = prefs.getLong("anchoredWall", 0);
            // anchorElapsed holds the current seconds since boot; elapsed holds the stored value
            // and defaults to the current one when absent.
            long anchorElapsed = SystemClock.elapsedRealtime() / 1000;
            long elapsed = prefs.getLong("anchoredElapsed", anchorElapsed);
            // Adds 60 seconds of slack to the wall clock for the comparisons below.
            long now = nowSeconds() + 60;
            // Ignore the stored lease if the wall clock went back behind the saved anchor.
            if (now >= anchorWall
                    && (anchorElapsed < elapsed
                    || now >= anchorWall + anchorElapsed - elapsed)) {
                // Example: with anchors of 1000 wall and 500 elapsed and 800 elapsed now, the wall
                // clock must read at least 1240, since 1240 plus 60 reaches 1000 plus 300. If
                // elapsed fell below its anchor, as after a reboot, only the first test applies.
                try {
                    lease = verifyLease(context, prefs.getString("sub", ""),
                            prefs.getString("key", ""), prefs.getString("ticket", ""));
                } catch (Exception ignored) { }
            }
        }
        if (lease != null) {
            getPrefs(context, "android_meet");
            if (!"manual".equals(lease.optString("billing_source"))) {
                lease.optString("mode");
            }
            int flagValue = RuntimeFlags.value;
            synchronized (RuntimeFlags.class) { }
            return lease;
        }
        // Null covers non-pilot servers, failed clock checks and rejected tickets alike.
        return null;
    }

    /**
     * Checks a lease ticket for this account, key and installed version and returns its JSON, or
     * throws. All failures leave through sneakyThrow unwrapped, so callers see SecurityException,
     * JSONException and others directly.
     */
    public static JSONObject verifyLease(Context c, String account, String key,
            String ticket) {
        try {
            readAppFlags(c);
            int flagValue = RuntimeFlags.value;
            long current = nowSeconds();
            int versionCode = getVersionCode(c);
            // A missing iat or exp makes getLong throw JSONException, which rejects the lease.
            JSONObject lease = AuthUtil.verifyAccessPass(8192, key, ticket);
            long issuedAt = lease.getLong("iat");
            long expiresAt = lease.getLong("exp");
            String billingSource = lease.optString("billing_source");
            // A manual grant must be free, not bound to a device, have a non-negative iat and last
            // at most 900 seconds: iat 1000 with exp 1900 passes, exp 1901 fails.
            if ("manual".equals(billingSource)
                    && (!"free".equals(lease.optString("mode"))
                    || lease.has("license_device") || issuedAt < 0
                    || expiresAt - issuedAt > 900)) {
                throw new SecurityException(AuthUtil.localize(
                        "Yönetici izni geçersiz.", "Invalid administrator grant."));
            }
            // Paying access means paid mode from whop or owner billing; it selects format version
            // 2 in the general check below.
            boolean payingAccess = "paid".equals(lease.optString("mode"))
                    && ("whop".equals(billingSource) || "owner".equals(billingSource));
            // An owner pass must be paying and carry a 43-character URL-safe device key id.
            if ("owner".equals(billingSource)
                    && (!payingAccess || !lease.optString("license_device")
                    .matches("[A-Za-z0-9_-]{43}"))) {
                throw new SecurityException(AuthUtil.localize(
                        "Kişisel hak için geçerli bir cihaz anahtarı gerekli.",
                        "A personal pass needs a valid device key."));
            }
            // General rules: version 2 for paying access and 1 otherwise, kind lease, app
            // android_meet, sub equal to a non-empty account, mode free or paid, installed version
            // at least min, iat no more than 60 seconds ahead, exp in the future and after iat,
            // and a lifetime of at most 86400 seconds.
            if (lease.getInt("v") != (payingAccess ? 2 : 1)
                    || !lease.getString("kind").equals("lease")
                    || !lease.getString("app").equals("android_meet")
                    || account.isEmpty() || !lease.getString("sub").equals(account)
                    || (!lease.getString("mode").equals("free")
                    && !lease.getString("mode").equals("paid"))
                    || versionCode < lease.getInt("min") || issuedAt > current + 60
                    || expiresAt <= current || expiresAt <= issuedAt
                    || expiresAt - issuedAt > 86400) {
                throw new Exception(AuthUtil.localize(
                        "Bu hesap, uygulama, sürüm veya zaman için geçerli bir bilet gerekiyor.",
                        "A current access pass for this account, app and version is required."));
            }
            // Paid passes not billed through play must name whop or owner and a device key id that
            // DeviceProof can resolve on this phone; play-billed passes skip this check.
            if ("paid".equals(lease.getString("mode"))
                    && !"play".equals(lease.optString("billing_source"))) {
                String deviceKeyId = lease.optString("license_device", "");
                String licenseSource = lease.optString("billing_source");
                if (!("whop".equals(licenseSource) || "owner".equals(licenseSource))
                        || !deviceKeyId.matches("[A-Za-z0-9_-]{43}")
                        || DeviceProof.resolvePhoneKey(c, false, deviceKeyId) == null) {
                    throw new SecurityException(AuthUtil.localize(
                            "Bu ücretli bilet bu telefonda doğrulanamadı. İnternete bağlanıp yenileyin.",
                            "This paid access pass could not be verified on this phone. "
                                    + "Connect to the internet to renew it."));
                }
            }
            return lease;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Downloads the server's public key, checks it and pins it per server address, returning the
     * whole reply. The address must be the built-in one both before and after the request; the
     * second check runs under the ApiClient.class monitor together with the pin update.
     */
    public static JSONObject fetchServerKey(Context c, String server,
            byte[] expectedHash) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException, JSONException {
        if (!server.equals(AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL)))
            throw new IllegalStateException(AuthUtil.localize(
                    "Sunucu adresi değişti. Formu yeniden açın.", "The server address changed. Open the form again."));
        JSONObject response = requestJson(server, "/v1/control/key", null, "");
        String encodedKey = response.getString("key");
        int flagValue = RuntimeFlags.value;
        // Parses the key as RSA X.509 only to reject malformed keys; the resulting key object is
        // discarded.
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(encodedKey)));
        // Hashes the decoded key bytes, so different Base64 spellings of the same key give the
        // same hash.
        byte[] actual = sha256Key(encodedKey);
        synchronized (ApiClient.class) {
            if (!server.equals(AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL)))
                throw new IllegalStateException(AuthUtil.localize(
                    "Sunucu adresi değişti. Formu yeniden açın.", "The server address changed. Open the form again."));
            SharedPreferences prefs = getPrefs(c, "android_meet");
            // The key pinned for this address, falling back to the session key when the pilot
            // server is selected.
            String knownKey = prefs.getString("issuer." + server, "");
            if (knownKey.isEmpty() && isPilotServerSelected(c))
                knownKey = prefs.getString("key", "");
            // SHA-256 of the server's public key that this build trusts.
            byte[] trustedHash = parseSetupCode("f09c35f018195e02bbc827d805d249bbb9ad9603710ffbbf1ed56809fd9776e4");
            // && binds tighter than ||, so any one of three mismatches throws: against a
            // previously known key, against the built-in hash, or against expectedHash when one is
            // given.
            if (!knownKey.isEmpty() && !MessageDigest.isEqual(
                    sha256Key(knownKey), actual) || !MessageDigest.isEqual(trustedHash, actual)
                    || expectedHash != null && !MessageDigest.isEqual(expectedHash, actual))
                throw new IllegalStateException(AuthUtil.localize(
                        "Hesap sunucusunun anahtarı doğrulanamadı.",
                        "Could not verify the account server's key."));
            // Writes the pin only when it differs, avoiding a commit on every call; a failed
            // commit throws IOException.
            if (!encodedKey.equals(prefs.getString("issuer." + server, "")) && !prefs.edit()
                    .putString("issuer." + server, encodedKey).commit()) {
                throw new IOException(AuthUtil.localize("Sunucu anahtarı kaydedilemedi.", "Could not save the server key."));
            }
        }
        return response;
    }

    /**
     * Without a valid lease this goes straight to the plain sign-in form; otherwise it shows a
     * signed-in menu with any announcement from the lease.
     */
    public static void showAccountMenu(Activity activity, Runnable start) {
        if (!hasValidLease(activity)) { showAuthDialog(activity, start, 1, null, null); return; }
        LinearLayout box = createColumn(activity);
        addTextLine(activity, box, AuthUtil.localize("Bu cihazda oturumunuz açık.", "You’re signed in on this device."));
        JSONObject lease = getCachedLease(activity);
        // Read from the lease again, which may now be null if it lapsed since the hasValidLease
        // check.
        String announcement = lease == null ? ""
                : lease.optString("announcement", "");
        if (!announcement.isEmpty())
            addTextLine(activity, box, AuthUtil.localize("Duyuru\n", "Announcement\n")
                    .concat(announcement));
        Button advanced = addButton(activity, box, AuthUtil.localize("Diğer seçenekler", "More options"));
        AlertDialog menu = new AlertDialog.Builder(activity)
                .setTitle(AuthUtil.localize("Hesabım", "My account")).setView(wrapInScrollView(activity, box))
                .setPositiveButton(AuthUtil.localize("Kapat", "Close"), null)
                .setNegativeButton(AuthUtil.localize("Hesap değiştir", "Switch account"), new SwitchAccountClickListener(activity, start, 1)).create();
        // Attached after the dialog is created because the listener needs the menu instance.
        advanced.setOnClickListener(new MoreOptionsClickListener(menu, activity, start, 2));
        menu.show();
    }

    /**
     * Asks for a license key in a masked field that is excluded from autofill and not saved into
     * instance state. DialogShowListener receives the dialog, views, sync object and callback and
     * carries out activation.
     */
    public static void showLicenseDialog(Activity activity, PeerSync sync, Runnable start) {
        LinearLayout box = createColumn(activity);
        EditText key = addLabeledField(activity, box, AuthUtil.localize("Lisans anahtarı", "License key"), true);
        key.setSaveEnabled(false); key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        TextView status = addTextLine(activity, box, "");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AuthUtil.localize("Lisans anahtarını gir", "Enter license key"))
                .setView(wrapInScrollView(activity, box)).setNegativeButton(AuthUtil.localize("Vazgeç", "Cancel"), null)
                .setPositiveButton(AuthUtil.localize("Etkinleştir", "Activate"), null).create();
        // Hidden at first; only DialogShowListener is given a reference to it.
        Button subscription = addButton(activity, box, AuthUtil.localize("Abonelik seçenekleri", "View subscription"));
        subscription.setVisibility(View.GONE);
        dialog.setOnShowListener(new DialogShowListener(dialog, activity, sync, subscription, status, key, start));
        WeakReference<AlertDialog> keyWeak = new WeakReference<>(dialog);
        // Registered per activity with a weak reference to the dialog; DialogDismissListener
        // receives both the activity and the dialog.
        accountDialogs.put(activity, keyWeak);
        dialog.setOnDismissListener(new DialogDismissListener(activity, dialog));
        dialog.show();
    }

    /**
     * Maps an exception to a user message. Order matters: SSL, connect and timeout exceptions are
     * IOException subtypes, so they are tested before the generic IOException branch, and the
     * adult-review case comes before general ApiException handling.
     */
    public static String describeError(Exception e) {
        if (e instanceof ApiException api && "adult_review_required".equals(api.errorCode))
            return AuthUtil.localize(
                    "Hesabınız kayıtlı. 18 yaşınızı doldurduğunuzu onaylayıp tekrar giriş yapın.",
                    "Your account is registered. Confirm you are 18 or older and sign in again.");
        if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException)
            return AuthUtil.localize("Sunucunun HTTPS sertifikası doğrulanamadı. Sunucu adresini kontrol edin.", "Could not verify the server's HTTPS certificate. Check the server address.");
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) return AuthUtil.localize(
                "Bağlanılamadı. İnternetinizi kontrol edip tekrar deneyin.", "Could not connect. Check your internet connection and try again.");
        if (e instanceof IOException) return AuthUtil.localize("Bağlantı kesildi. Tekrar deneyin.",
                "Connection lost. Please try again.");
        if (e instanceof ApiException api) {
            if ("license_device_mismatch".equals(api.errorCode))
                return AuthUtil.localize(
                        "Bu lisans başka bir telefona bağlı. Cihaz değişikliği için yöneticiye başvurun.",
                        "This license is linked to another phone. Contact your administrator to change devices.");
            return switch (api.code) {
                case 401 -> AuthUtil.localize("E-posta veya parola yanlış. Kontrol edip yeniden deneyin.", "Incorrect email or password. Check your details and try again.");
                case 426 -> AuthUtil.localize("Güncelleme gerekiyor. Pilotun güncel sürümünü isteyin.", "An update is required. Ask for the latest pilot version.");
                // These statuses show the server's own message through localizeStatus; 401 and 426
                // get fixed texts and any other status a generic retry message.
                case 400, 403, 409, 429, 502, 503 -> AuthUtil.localizeStatus(e.getMessage(), api.code);
                default -> AuthUtil.localize(
                        "Sunucu hesap işlemini tamamlayamadı. Biraz sonra yeniden deneyin.",
                        "The server could not complete the account request. Try again shortly.");
            };
        }
        // These messages are created in this class with localized text, so they are shown as they
        // are.
        if (e instanceof IllegalStateException || e instanceof IllegalArgumentException) return e.getMessage();
        // Fallback for everything else, such as JSONException or SecurityException.
        return AuthUtil.localize("Giriş doğrulanamadı. Kurulum bilgilerini kontrol edip yeniden deneyin.", "Could not verify sign-in. Check the setup details and try again.");
    }

    /**
     * SHA-256 over the Base64-decoded key bytes; invalid Base64 throws IllegalArgumentException.
     */
    public static byte[] sha256Key(String encodedKey) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(encodedKey));
    }

    /**
     * static synchronized locks ApiClient.class, the same monitor as the synchronized blocks
     * above, so calls from inside them re-enter rather than block. Throws unless base is the
     * built-in address and key and sub equal the stored values.
     */
    public static synchronized void checkSettingsUnchanged(Context c, String base, String key, String sub) {
        SharedPreferences p = getPrefs(c, "android_meet");
        if (!base.equals(AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL))
                || !key.equals(p.getString("key", ""))
                || !sub.equals(p.getString("sub", "")))
            throw new IllegalStateException(AuthUtil.localize("Hesap ayarları değişti. Giriş ekranını yeniden açın.", "Account settings changed. Open the sign-in screen again."));
    }

    /**
     * Gets a challenge from the server for this purpose and public key, then has the phone key
     * sign it. Throws SecurityException when no phone key can be resolved.
     */
    public static JSONObject buildDeviceProof(Context c, String server, String bearer, String purpose) throws JSONException {
        ChallengeSigner phone = DeviceProof.resolvePhoneKey(c, true, null);
        if (phone == null) throw new SecurityException(
                AuthUtil.localize("Telefon lisans anahtarı bulunamadı.",
                        "Could not find this phone's license key."));
        // The challenge request uses the same bearer as the operation that needs the proof.
        return phone.signChallenge(c, purpose, requestJson(server,
                "/v1/control/device-challenge", new JSONObject()
                        .put("app", "android_meet").put("purpose", purpose)
                        .put("public_key", phone.publicKey), bearer).getString("challenge"));
    }

    /**
     * Verifies the ticket first, so an invalid one throws before any editor exists. The returned
     * editor is not committed; callers add fields and commit it. It clears old denial entries and
     * records the wall and elapsed-time anchors that getCachedLease checks.
     */
    public static SharedPreferences.Editor buildSessionEditor(Context c, String email, String key, String ticket) {
        verifyLease(c, email, key, ticket);
        return getPrefs(c, "android_meet").edit()
                .remove("accessDenial").remove("denialReason")
                .putString("key", key).putString("sub", email)
                .putString("ticket", ticket).putLong("anchoredWall", nowSeconds())
                .putLong("anchoredElapsed", SystemClock.elapsedRealtime() / 1000);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(x) so the compiler knows control ends there; the cast is
        // unchecked at run time, so the original throwable propagates as it is.
        throw (T) thrown;
    }

}
