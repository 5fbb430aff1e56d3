/*
 * Accounts: creating one and signing in through the forms (both end at the server-key pin, which
 * refuses the stub's key), the signed-in account menu and its More options (offline package,
 * setup-code sign-in, this phone's device code), the licence dialog, the fixed server
 * address, the language choice, and the lease ticket that gates the account, with the rules those
 * jobs rest on. Accounts that need to be past the pin are set up behind it (AppDriver.signIn).
 */
package org.quavoro.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.BuildConfig;
import org.quavoro.common.DeviceProof;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ApiClient;
import unnamed.AuthUtil;
import unnamed.PeerSync;

/**
 * Robolectric runs the real activity, its dialogs and its shared preferences on the JVM; every
 * test drives its own AppDriver and checks app.screen(), a text dump in which buttons appear in
 * brackets, fields as <hint: text> and toasts behind "(toast)".
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every path that reaches the account server here is expected to stop at this message, so the
     * tests check what the app did or did not save before it.
     */
    private static final String KEY_REFUSED = "Could not verify the account server's key.";

    @Test
    public void createAccountEndsAtTheServerKeyRefusal() throws Exception {
        AppDriver app = AppDriver.start();
        app.press("Create account");
        fill(app, "Nickname", "Ada");
        fill(app, "Email", "ada@example.org");
        app.press("Send verification code");
        // The code is asked for only after the server key passed its pin, so none is mailed.
        await(app, KEY_REFUSED);
        // With no "otpEmail" stored, the form still has no verified address when the code and
        // password are filled in next.
        assertFalse(prefs().contains("otpEmail"));
        fill(app, "6-digit code from your email", "123456");
        fill(app, "Password", "secret123");
        app.press("Create account");
        // The age box is checked before anything is sent: with it unticked, Create account only
        // shows the age message, and the request goes out on the second press.
        assertTrue(app.screen(), app.screen().contains(
                "You must be 18 or older to sign in. Confirm your age to continue."));
        app.press("I am at least 18 years old.");
        app.press("Create account");
        await(app, KEY_REFUSED);
        // The form stays open with its button after the refusal, and no "sub" is stored, so the
        // app does not count as signed in.
        assertTrue(app.screen().contains("[Create account]"));
        assertFalse(prefs().contains("sub"));
    }

    @Test
    public void registrationFormRefusesBadNicknameCodeAndPassword() throws Exception {
        AppDriver app = AppDriver.start();
        app.press("Create account");
        fill(app, "Email", "gul@example.org");
        fill(app, "Password", "abcdefgh");
        app.press("I am at least 18 years old.");
        // Each step changes one field; each message differs from the one before it.
        String code = "6-digit code from your email", password = "Use 8–64 characters, including "
                + "at least one letter and one number.", missing = "Enter the 6-digit code from your email.";
        // Fields carry over between steps: "A" fails the nickname length; "Ada  Lovelace" passes
        // it, so the blank code is next; "123456" passes, so "abcdefgh" fails for having no digit;
        // "12345a" counts as no code; an empty password gives the email-and-password message;
        // "1234567890" fails for having no letter.
        String[][] steps = {{"Nickname", "A", "Use 2–24 characters for your nickname."},
                {"Nickname", "Ada  Lovelace", missing}, {code, "123456", password}, {code, "12345a", missing},
                {code, "123456", password}, {"Password", "", "Enter your email and password."},
                {"Password", "1234567890", password}};
        // Each row is {field label, value, expected message}; the loop stops at the first row
        // whose message is missing.
        for (String[] step : steps) {
            fill(app, step[0], step[1]);
            app.press("Create account");
            assertTrue(step[1] + ":\n" + app.screen(), app.screen().contains(step[2]));
        }
    }

    @Test
    public void signInEndsAtTheServerKeyRefusal() throws Exception {
        // The account exists on the server, so the refusal comes from the key pin and not from
        // unknown credentials.
        AppDriver.register("bea@example.org", "internet");
        AppDriver app = AppDriver.start();
        app.press("Sign in");
        fill(app, "Email", "bea@example.org");
        fill(app, "Password", "secret123");
        app.press("I am at least 18 years old.");
        app.press("Sign in");
        await(app, KEY_REFUSED);
        // Neither a lease nor a "sub" is left behind by the refused sign-in.
        assertFalse(ApiClient.hasValidLease(app.current));
        assertFalse(prefs().contains("sub"));
    }

    @Test
    public void signedInAccountMenuOffersMoreOptionsAndSwitchAccount() throws Exception {
        AppDriver.signIn(RuntimeEnvironment.getApplication(), "cem@example.org", "internet");
        AppDriver app = AppDriver.start();
        app.press("Settings");
        app.press("My account");
        String menu = app.screen();
        assertTrue(menu, menu.contains("You’re signed in on this device.")
                && menu.contains("[More options]") && menu.contains("[Switch account]"));
        // Switch account opens the plain sign-in form, whose title line is "Sign in", rather than
        // the registration form.
        app.press("Switch account");
        assertTrue(app.screen(), app.screen().startsWith("Sign in\n") && app.screen().contains("[Sign in]"));
    }

    /**
     * An account whose lease was refused with subscription_required, stored as the sign-in stores
     * it: the status recheck and the licence key both end at the server-key pin.
     */
    @Test
    public void licenceIsRefusedForAnAccountThatNeedsOne() throws Exception {
        // The preferences mimic a refused lease: the key fetched from /v1/control/key, the bearer
        // stored only encrypted, and the denial text with status 403 and reason
        // subscription_required.
        JSONObject account = AppDriver.register("deniz@example.org", "internet");
        String base = AppDriver.server().url();
        prefs().edit().putString("base", base).putString("sub", account.getString("account"))
                .putString("key", ApiClient.requestJson(base, "/v1/control/key", null, "").getString("key"))
                .putString("bearer_enc", AuthUtil.encryptBearer(account.getString("token")))
                .putString("accessDenial", "A subscription is required.").putInt("denialStatus", 403)
                .putString("denialReason", "subscription_required").commit();
        AppDriver app = AppDriver.start();
        app.press("Account status");
        // Its recheck replaces "You need a license to use this app." with the refusal.
        await(app, KEY_REFUSED);
        assertTrue(app.screen(), app.screen().startsWith("Account status\n"));
        // After the failed recheck the status dialog offers no license-key entry, so the test
        // opens the licence dialog directly below.
        assertFalse(app.screen().contains("Enter license key"));
        app.press("Close");
        // The licence dialog as its (here hidden) "Enter license key" button opens it.
        ApiClient.showLicenseDialog(app.current, new PeerSync(app.current), () -> { });
        app.settle();
        fill(app, "License key", "LICENSE-1234");
        app.press("Activate");
        await(app, KEY_REFUSED);
        // No subscription offer appears and no lease is saved after the refused activation.
        assertFalse(app.screen().contains("View subscription"));
        assertFalse(ApiClient.hasValidLease(app.current));
    }

    @Test
    public void serverAddressKeepsTheFixedAddressAndRefusesAnother() throws Exception {
        AppDriver.signIn(RuntimeEnvironment.getApplication(), "eda@example.org", "internet");
        AppDriver app = AppDriver.start();
        String fixed = AppDriver.server().url();
        ApiClient.showServerAddressDialog(app.current);
        assertTrue(app.screen(), app.screen().contains("<https://server.example.com: " + fixed + ">"));
        app.press("Save");
        assertTrue(app.screen(), app.screen().contains("(toast) Server saved: " + fixed));
        ApiClient.showServerAddressDialog(app.current);
        // app.type finds the field by its hint, so the fixed address is replaced with another host
        // before saving.
        app.type("https://server.example.com", "https://elsewhere.example");
        app.press("Save");
        assertTrue(app.screen(), app.screen().contains("(toast) The server address is fixed in this build."));
        ApiClient.showServerAddressDialog(app.current);
        // The local USB preset is refused with the same toast as a typed address.
        app.press("Local (USB)");
        assertTrue(app.screen(), app.screen().contains("(toast) The server address is fixed in this build."));
        // None of the refused changes ended the session: the lease is still valid.
        assertTrue(ApiClient.hasValidLease(app.current));
    }

    @Test
    @Config(qualifiers = "tr-rTR")
    public void languageChoiceChangesTheScreensTexts() throws Exception {
        AppDriver app = AppDriver.start();
        // The device locale is Turkish, so the home screen starts with "Kayıt Ol"; after English
        // is chosen the language button reads "Language / Dil", and Device language brings Turkish
        // back.
        assertTrue(app.screen(), app.screen().contains("[Kayıt Ol]"));
        app.press("Dil / Language");
        app.press("English");
        assertTrue(app.screen(), app.screen().contains("[Create account]"));
        app.press("Language / Dil");
        app.press("Device language");
        assertTrue(app.screen(), app.screen().contains("[Kayıt Ol]"));
    }

    @Test
    public void cachedLeaseNeedsTheStoredServerKeysSignature() throws Exception {
        KeyPair server = serverKey();
        JSONObject lease = lease(0, 3600);
        // The ticket is payload, a dot, and the signature, both base64url, so the substring from
        // the dot onward is the signature alone.
        String ticket = sign(server, lease);
        store(server, ticket);
        assertEquals("acct-1", ApiClient.getCachedLease(context()).getString("sub"));
        // The payload only gains meet_channel, since mode was already free, yet the old signature
        // no longer matches it and the lease is dropped.
        String payload = encode(lease.put("mode", "free").put("meet_channel", "direct")
                .toString().getBytes(StandardCharsets.UTF_8));
        store(server, payload + ticket.substring(ticket.indexOf('.')));
        assertNull(ApiClient.getCachedLease(context()));
    }

    @Test
    public void leaseRulesRefuseWrongAccountAppVersionAndTimes() throws Exception {
        KeyPair server = serverKey();
        int version = ApiClient.getVersionCode(context());
        // In order: another account, another app, a grant instead of a lease, version 2, a minimum
        // above the installed version, expired a second ago, issued 120 s in the future, 86401 s
        // long, a 901 s manual-billing lease, and a paid v2 lease; each one is signed correctly.
        JSONObject[] refused = {
                lease(0, 3600).put("sub", "acct-2"),
                lease(0, 3600).put("app", "other_app"),
                lease(0, 3600).put("kind", "grant"),
                lease(0, 3600).put("v", 2),
                lease(0, 3600).put("min", version + 1),
                lease(-7200, -1),
                lease(120, 3600),
                lease(0, 86401),
                lease(0, 901).put("billing_source", "manual"),
                lease(0, 3600).put("mode", "paid").put("billing_source", "whop").put("v", 2),
        };
        for (JSONObject lease : refused) {
            store(server, sign(server, lease));
            assertNull(lease.toString(), ApiClient.getCachedLease(context()));
        }
        // 86400 s with min equal to the installed version is accepted, so a lifetime of exactly
        // 86400 s and a minimum equal to the installed version both pass.
        store(server, sign(server, lease(0, 86400).put("min", version)));
        assertNotNull(ApiClient.getCachedLease(context()));
        // A wall clock set back behind the moment the ticket was saved hides it.
        prefs().edit().putLong("anchoredWall", ApiClient.nowSeconds() + 3600).commit();
        assertNull(ApiClient.getCachedLease(context()));
    }

    @Test
    public void serverAddressRules() {
        assertEquals("https://meet.example:8443/api",
                AuthUtil.normalizeServerUrl("  HTTPS://Meet.EXAMPLE:8443/api/ "));
        assertEquals("http://127.0.0.1:8765", AuthUtil.normalizeServerUrl("http://127.0.0.1:8765/"));
        assertEquals("http://localhost", AuthUtil.normalizeServerUrl("http://LOCALHOST"));
        for (String url : new String[] {"https://meet.example:8443/api", "http://127.0.0.1:8765"}) {
            assertEquals(url, AuthUtil.normalizeServerUrl(AuthUtil.normalizeServerUrl(url)));
        }
        for (String bad : new String[] {"", "meet.example", "http://meet.example", "ftp://meet.example",
                "https://user:pw@meet.example", "https://meet.example/?a=1", "https://meet.example/#x",
                "https:///path", "https://meet example"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AuthUtil.normalizeServerUrl(bad));
        }
    }

    @Test
    public void bearerIsKeptEncryptedAndReadBackExactly() throws Exception {
        String sub = AppDriver.signIn(context(), "filiz@example.org", "internet");
        SharedPreferences prefs = prefs();
        String bearer = AuthUtil.loadBearer(prefs);
        assertFalse(bearer.isEmpty());
        assertFalse(prefs.contains("bearer"));
        assertFalse(prefs.getString("bearer_enc", "").contains(bearer));
        assertEquals(bearer, ApiClient.getBearerForAccount(context(), sub));
        assertEquals("", ApiClient.getBearerForAccount(context(), "someone-else"));
        String odd = "tök€n " + bearer;
        prefs.edit().putString("bearer_enc", AuthUtil.encryptBearer(odd)).commit();
        assertEquals(odd, AuthUtil.loadBearer(prefs));
        assertNotEquals(AuthUtil.encryptBearer(odd), AuthUtil.encryptBearer(odd));
    }

    /**
     * An offline package the test made itself (its own key, the setup code for that key, a lease
     * that key signed) is refused: its key is not the server key on record. Nothing is saved.
     */
    @Test
    public void offlineSignInRefusesAPackageFromAnotherKey() throws Exception {
        AppDriver app = signedIn("gaye@example.org");
        // The whole preferences map is compared as text after each attempt, so any key written,
        // changed or removed shows up.
        String saved = prefs().getAll().toString();
        KeyPair own = serverKey();
        String key = Base64.getEncoder().encodeToString(own.getPublic().getEncoded());
        String pack = new JSONObject().put("account", "acct-1").put("key", key)
                .put("ticket", sign(own, lease(0, 3600))).toString();
        // A wrong code is refused first; the right one for this key then meets the key on record.
        String[][] tries = {{"0".repeat(64), "The setup code did not match."},
                {HexFormat.of().formatHex(ApiClient.sha256Key(key)),
                        "For a different server, open More options and select Sign in with a setup code."}};
        for (String[] attempt : tries) {
            // The form is reopened from the menu for each attempt.
            moreOptions(app);
            app.press("Offline sign-in");
            fill(app, "Offline access package (JSON)", pack);
            fill(app, "Setup code", attempt[0]);
            app.press("Verify");
            assertTrue(app.screen(), app.screen().contains("(toast) Package rejected. " + attempt[1]));
            assertEquals(saved, prefs().getAll().toString());
        }
    }

    @Test
    public void setupCodeSignInEndsAtTheServerKeyRefusal() throws Exception {
        // hale exists only on the server, while ilke is the account signed in; the setup-code
        // sign-in must leave ilke's stored session untouched.
        AppDriver.register("hale@example.org", "internet");
        AppDriver app = signedIn("ilke@example.org");
        moreOptions(app);
        String saved = prefs().getAll().toString();
        app.press("Sign in with a setup code");
        assertTrue(app.screen(), app.screen().startsWith("Sign in with a setup code\n"));
        fill(app, "Email", "hale@example.org");
        fill(app, "Password", "secret123");
        // The code the stub server's own key gives: only the pin refuses it.
        fill(app, "Setup code", HexFormat.of().formatHex(ApiClient.sha256Key(prefs().getString("key", ""))));
        app.press("Sign in");
        await(app, KEY_REFUSED);
        assertEquals(saved, prefs().getAll().toString());
    }

    @Test
    public void deviceCodeShowsThisPhonesKeyAndCopiesIt() throws Exception {
        AppDriver app = signedIn("jale@example.org");
        moreOptions(app);
        app.press("Device code for personal access");
        // The code is polled for by its prefix until it is shown.
        await(app, "ESDEV1-");
        // The expected code is worked out independently from this phone's public key.
        String code = "ESDEV1-" + DeviceProof.fingerprintKey(
                DeviceProof.resolvePhoneKey(context(), false, null).publicKey);
        assertTrue(app.screen(), app.screen().startsWith("Personal device code\n")
                && app.screen().contains("\n" + code + "\n"));
        app.press("Copy code");
        ClipData clip = context().getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals(code, clip.getItemAt(0).getText().toString());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // Every test reads and seeds the same "android_meet" preferences that the app uses.
        return ApiClient.getPrefs(context(), "android_meet");
    }

    private static KeyPair serverKey() throws Exception {
        AppDriver.server();
        // A fresh 2048-bit RSA pair stands in for a server key that is not the app's key on
        // record.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A free lease for acct-1 issued `from` seconds from now, valid until `to` seconds from now. */
    private static JSONObject lease(long from, long to) throws Exception {
        // Both times are offsets from the app's clock, so lease(-7200, -1) was issued two hours
        // ago and expired a second ago.
        long now = ApiClient.nowSeconds();
        return new JSONObject().put("v", 1).put("kind", "lease").put("app", "android_meet")
                .put("sub", "acct-1").put("mode", "free").put("min", 0)
                .put("iat", now + from).put("exp", now + to);
    }

    /**
     * The signature covers the exact UTF-8 bytes that are encoded as the payload, so any change to
     * the payload text invalidates it.
     */
    private static String sign(KeyPair key, JSONObject lease) throws Exception {
        byte[] payload = lease.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(payload);
        return encode(payload) + "." + encode(signer.sign());
    }

    /**
     * The URL-safe alphabet without '=' padding matches the way the ticket is split at its single
     * dot.
     */
    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The session as a sign-in saves it, with the test's key standing as the server key. */
    private static void store(KeyPair key, String ticket) {
        // The key is stored in standard Base64 of its X.509 encoding, and both clock anchors are
        // removed so each stored ticket is checked without a leftover anchor.
        prefs().edit().putString("base", AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL))
                .putString("sub", "acct-1")
                .putString("key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                .putString("ticket", ticket).remove("anchoredWall").remove("anchoredElapsed").commit();
    }

    /** The app started for an account signed in behind the pin. */
    private static AppDriver signedIn(String email) throws Exception {
        AppDriver.signIn(context(), email, "internet");
        return AppDriver.start();
    }

    /** Settings → My account → More options (Settings may be on screen already). */
    private static void moreOptions(AppDriver app) {
        // Settings is pressed only when the My account button is not visible yet; pressing it
        // again could take the screen elsewhere.
        if (!app.screen().contains("[My account]")) app.press("Settings");
        app.press("My account");
        app.press("More options");
    }

    /** Settles until the screen shows text: network replies come back on other threads. */
    private static void await(AppDriver app, String text) {
        // The deadline is 10 s of wall time, and each pass settles the main looper so that posted
        // replies can reach the screen.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (app.screen().contains(text)) return;
            app.settle();
        }
        throw new AssertionError("No \"" + text + "\" on:\n" + app.screen());
    }

    /** Types into the field a label names (the forms tie them with setLabelFor), else its hint. */
    private static void fill(AppDriver app, String label, String value) {
        // An open dialog is searched first; otherwise the activity's own window is searched.
        View root = app.dialog() != null ? app.dialog().getWindow().getDecorView()
                : app.current.getWindow().getDecorView();
        TextView title = labelled(root, label);
        // With no label tied to a field, the text is treated as the field's hint and app.type
        // handles it.
        if (title == null) app.type(label, value);
        else ((EditText) root.findViewById(title.getLabelFor())).setText(value);
    }

    private static TextView labelled(View view, String label) {
        // Only TextViews whose labelFor is set count, so a plain text with the same words is
        // skipped; the search is depth-first and returns the first match in child order.
        if (view instanceof TextView text && text.getLabelFor() != View.NO_ID
                && text.getText().toString().equals(label)) return text;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = labelled(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
