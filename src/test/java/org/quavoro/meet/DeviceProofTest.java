/*
 * The sibling app signed like this one: the phone key that DeviceProof keeps for both apps, the
 * callers and purposes its provider answers, and opening the companion chat app from home.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.DeviceProof;
import org.quavoro.stubs.AndroidKeyStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceProofTest.SignersByUid.class)
public class DeviceProofTest {
    /**
     * Package names of the two sibling apps; the authority the provider is registered under is
     * built from the first one.
     */
    private static final String MEET = "org.quavoro.meet", MESSENGER = "org.quavoro.messenger";
    private static final String AUTHORITY = MEET + ".license-device";
    /**
     * One fixed challenge for every sign request; swapping it for "short" makes the provider
     * refuse, so the sign path checks the challenge and not only purpose and app.
     */
    private static final String CHALLENGE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";

    /** Android compares the signers of the apps behind two uids; Robolectric alone says they match. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class SignersByUid extends ShadowApplicationPackageManager {
        /**
         * Maps each uid to the first package registered for it and compares those two packages'
         * signers; an unknown uid gives -4, which is PackageManager.SIGNATURE_UNKNOWN_PACKAGE, so
         * a caller without a package never matches.
         */
        @Implementation
        @Override
        protected int checkSignatures(int uid1, int uid2) {
            String[] one = getPackagesForUid(uid1), two = getPackagesForUid(uid2);
            return one == null || two == null ? -4 : checkSignatures(one[0], two[0]);
        }
    }

    @Test
    public void theProviderAnswersOnlySiblingsSignedAlikeForTheirOwnAllowedPurposes() throws Exception {
        // The keystore stub goes in before any provider call creates or uses the key.
        AndroidKeyStoreStub.install();
        signed(MEET, Process.myUid(), "a1b2c3");
        signed(MESSENGER, 10077, "a1b2c3");
        // A third package has the same certificate yet is refused below, so matching signers alone
        // does not let a caller in; the package must also be one the provider answers.
        signed("org.example.other", 10078, "a1b2c3");
        // Registers the provider under AUTHORITY and runs its onCreate, as the system would on
        // first use.
        DeviceProof provider = Robolectric.setupContentProvider(DeviceProof.class, AUTHORITY);
        // "create" returns the public key, which every sign request below carries back.
        String key = call(provider, 10077, MESSENGER, "create", null).getString("public_key");
        assertTrue(call(provider, 10077, MESSENGER, "sign", sign("lease", "android_messenger", key)).containsKey("signature"));

        // Each request here differs from the accepted one in a single thing: another app's name, a
        // purpose that is not allowed, a short challenge, a method Messenger may not call, or a
        // caller that is not a sibling.
        assertRefused(provider, 10077, MESSENGER, "sign", sign("lease", "android_meet", key));
        assertRefused(provider, 10077, MESSENGER, "sign", sign("transfer", "android_messenger", key));
        assertRefused(provider, 10077, MESSENGER, "sign", with(sign("lease", "android_messenger", key), "challenge", "short"));
        assertRefused(provider, 10077, MESSENGER, "export", null);
        assertRefused(provider, 10078, "org.example.other", "public", null);
        // Reinstalling Messenger with another certificate makes even "public" fail, so the signer
        // check happens on each call and is not remembered from earlier calls.
        signed(MESSENGER, 10077, "d4e5f6");
        assertRefused(provider, 10077, MESSENGER, "public", null);
    }

    @Test
    public void homeOpensTheChatAppOnlyWhenItIsSignedAlike() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        AppDriver.signIn(c, "chat@example.org", "internet");
        signed(MEET, Process.myUid(), "a1b2c3");
        // Messenger starts out signed differently, so the first press must find no app and hand
        // nothing off.
        signed(MESSENGER, 10077, "d4e5f6");
        AppDriver app = AppDriver.start();
        app.press("Open Eser AI Chat");
        assertTrue(app.screen(), app.screen().contains("No matching Eser AI Chat app found."));
        assertTrue(app.handedOff.isEmpty());

        signed(MESSENGER, 10077, "a1b2c3");
        app.press("Open Eser AI Chat");
        Intent chat = app.handedOff.get(0);
        assertEquals(new ComponentName(MESSENGER, MESSENGER + ".MainActivity"), chat.getComponent());
        assertTrue(chat.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Installs the package with the given certificate, gives it the uid, and maps that uid back to
     * the package so SignersByUid can find it; calling it again for the same package replaces its
     * certificate.
     */
    private static void signed(String pkg, int uid, String certificate) {
        AppDriver.installSigned(pkg, certificate).applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, pkg);
    }

    private static Bundle call(DeviceProof provider, int uid, String pkg, String method, Bundle extras) throws Exception {
        // The provider reads the Binder calling uid, so the caller's uid is set for the call and
        // restored in finally, or later setup would run as Messenger.
        ShadowBinder.setCallingUid(uid);
        try {
            // Goes through the provider's binder transport with an AttributionSource naming uid
            // and package, as a call from another app would, instead of calling the provider
            // object directly.
            return provider.getIContentProvider().call(new AttributionSource.Builder(uid).setPackageName(pkg).build(),
                    AUTHORITY, method, null, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    private static void assertRefused(DeviceProof provider, int uid, String pkg, String method, Bundle extras) {
        // The method name is the failure message, so a failed assertion shows which call went
        // through.
        assertThrows(method, SecurityException.class, () -> call(provider, uid, pkg, method, extras));
    }

    private static Bundle sign(String purpose, String app, String key) {
        Bundle request = new Bundle();
        request.putString("purpose", purpose);
        request.putString("app", app);
        request.putString("challenge", CHALLENGE);
        request.putString("public_key", key);
        return request;
    }

    /**
     * Changes the given bundle in place and returns that same bundle, so one entry can be
     * overridden inside a single expression.
     */
    private static Bundle with(Bundle request, String name, String value) {
        request.putString(name, value);
        return request;
    }
}
