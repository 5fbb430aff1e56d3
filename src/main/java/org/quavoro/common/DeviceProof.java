/*
 * Lets apps signed with the same certificate share a P-256 signing key held in Android Keystore,
 * with one sibling app exposing it through a ContentProvider. A client calls resolvePhoneKey,
 * which walks knownPackages through callLicenseProvider to reach each sibling's provider at the
 * authority "<package>.license-device". The serving side answers in call, which first runs
 * getCallerAppId to check the caller's signature and map it to an app id. A key is generated only
 * through the "create" method, and only when the Keystore alias is absent. call is synchronized,
 * so two concurrent "create" requests on one provider cannot both generate a key.
 */
package org.quavoro.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import unnamed.AuthUtil;
import unnamed.ChallengeSigner;

/** IPC between same-signer apps for phone-owned P-256 signatures. Private keys never leave Android Keystore. */
public final class DeviceProof extends ContentProvider {
    /**
     * Probe order matters: resolvePhoneKey takes the first package that answers as the place to
     * create a key.
     */
    public static final String[] knownPackages = {
        "org.quavoro.meet",
        "org.quavoro.messenger"
    };

    /**
     * Returns null instead of throwing when the authority does not resolve, resolves to a provider
     * owned by another package, or belongs to an app not signed like this one. Only when all three
     * checks pass does it invoke the provider, and exceptions thrown by that call propagate to the
     * caller.
     */
    public static Bundle callLicenseProvider(
            Context context,
            String packageName,
            String method,
            Bundle extras
    ) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo provider =
                pm.resolveContentProvider(packageName + ".license-device", 0);
        // Comparing provider.packageName stops a different package that claimed the same authority
        // from being called.
        if (provider == null ||
                !packageName.equals(provider.packageName) ||
                pm.checkSignatures(context.getPackageName(), packageName) !=
                        PackageManager.SIGNATURE_MATCH) {
            return null;
        }
        return context.getContentResolver().call(
                Uri.parse("content://" + packageName + ".license-device"), method, null,
                extras
        );
    }

    /**
     * SHA-256 over the decoded DER public key, encoded as unpadded base64url, so every key gives a
     * 43-character fingerprint (32 bytes). Bad base64 or any other failure is rethrown unchecked
     * through sneakyThrow.
     */
    public static String fingerprintKey(String publicKey) {
        try {
            byte[] key = Base64.getDecoder().decode(publicKey);
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (Throwable problem) {
            throw sneakyThrow(problem);
        }
    }

    /**
     * Returns the first sibling whose public key is non-empty and, when expectedFingerprint is
     * given, hashes to it. Otherwise, with allowCreate, asks the first responding sibling to
     * create a key. Returns null when no sibling responded, creation is not allowed, or a specific
     * fingerprint was expected but not found.
     */
    public static ChallengeSigner resolvePhoneKey(
            Context context,
            boolean allowCreate,
            String expectedFingerprint
    ) {
        String reportedStranger = null;
        for (String packageName : knownPackages) {
            Bundle publicResult =
                    callLicenseProvider(context, packageName, "public", null);
            if (publicResult == null) continue;
            // Only the first package that answered is remembered, even if it had no key, so
            // creation always targets that package.
            if (reportedStranger == null) reportedStranger = packageName;
            // A provider without a key returns an empty bundle, which reads here as an empty
            // string and is skipped.
            String publicKey = publicResult.getString("public_key", "");
            if (!publicKey.isEmpty() && (
                    expectedFingerprint == null ||
                            expectedFingerprint.equals(fingerprintKey(publicKey)))) {
                return new ChallengeSigner(packageName, publicKey);
            }
        }
        if (reportedStranger != null && allowCreate) {
            // A freshly created key could never match a pinned fingerprint, so nothing is created.
            if (expectedFingerprint != null) return null;
            Bundle createResult =
                    callLicenseProvider(context, reportedStranger, "create", null);
            // A null result means the provider vanished or lost its signature match between calls.
            // A bundle without "public_key" means the provider found no usable key entry even
            // after creation.
            if (
                    createResult == null || !createResult.containsKey("public_key")
            ) {
                throw new SecurityException(AuthUtil.localize(
                        "Telefon lisans anahtarı üretilemedi.",
                        "Could not generate the phone's license key."
                ));
            }
            return new ChallengeSigner(
                    reportedStranger,
                    createResult.getString("public_key")
            );
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Accepts only callers whose uid is signed like this process, then maps the calling package to
     * a fixed app id. call binds that id into every signed message and requires the request to
     * name it, so one app cannot obtain a signature issued in another app's name.
     */
    public final String getCallerAppId() {
        Context context = getContext();
        if (context == null) {
            throw new SecurityException();
        }
        PackageManager packages = context.getPackageManager();
        int caller = Binder.getCallingUid();
        if (packages.checkSignatures(caller, Process.myUid()) !=
                PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException();
        }
        String packageName = getCallingPackage();
        // getCallingPackage can be null for a call from this same process; falling back to this
        // package is allowed only when the uid is this process's own.
        if (packageName == null && caller == Process.myUid()) {
            packageName = context.getPackageName();
        }
        if (packageName == null) {
            throw new SecurityException();
        }
        if ("org.quavoro.meet".equals(packageName)) {
            return "android_meet";
        }
        if ("org.quavoro.messenger".equals(packageName)) {
            return "android_messenger";
        }
        throw new SecurityException(
                AuthUtil.localize("Bilinmeyen uygulama", "Unknown app")
        );
    }

    /**
     * Only call is served; the table-style ContentProvider operations are all refused.
     */
    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] a) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }

    /**
     * Loads the Keystore, optionally generates the key, then answers "public" or "create" with the
     * base64 X.509 public key, or "sign" with a base64 ECDSA signature. When no private key entry
     * exists, the result is an empty bundle for every method, and unknown methods throw only when
     * a key exists.
     */
    @Override
    public synchronized Bundle call(String method, String arg, Bundle extra) {
        String app = getCallerAppId();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before any alias lookup.
            ks.load(null);
            if (
                    method.equals("create") &&
                            !ks.containsAlias("eser-whop-phone-sign-v1")
            ) {
                KeyPairGenerator g = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"
                );
                g.initialize(new KeyGenParameterSpec.Builder(
                        "eser-whop-phone-sign-v1",
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                ).setAlgorithmParameterSpec(
                        new ECGenParameterSpec("secp256r1")
                ).setDigests(KeyProperties.DIGEST_SHA256).build());
                g.generateKeyPair();
            }
            Bundle result = new Bundle();
            // Both checks are required: the alias must hold a key entry, and that entry must yield
            // a PrivateKey usable with Signature.initSign.
            if (ks.isKeyEntry("eser-whop-phone-sign-v1") &&
                    ks.getKey(
                            "eser-whop-phone-sign-v1", null
                    ) instanceof PrivateKey) {
                byte[] key = ks.getCertificate(
                        "eser-whop-phone-sign-v1"
                ).getPublicKey().getEncoded();
                String publicKey = Base64.getEncoder().encodeToString(key);
                if (method.equals("public") || method.equals("create")) {
                    result.putString("public_key", publicKey);
                } else if (method.equals("sign") && extra != null) {
                    String purpose = extra.getString("purpose", "");
                    String challenge = extra.getString("challenge", "");
                    // A sign request must give an allowed purpose, a 43-character base64url
                    // challenge, the caller's own app id and the exact public key stored here; any
                    // mismatch throws SecurityException.
                    if (!((purpose.equals("redeem") ||
                            purpose.equals("lease") ||
                            purpose.equals("personal-login")) &&
                            challenge.matches("[A-Za-z0-9_-]{43}") &&
                            app.equals(extra.getString("app")) &&
                            publicKey.equals(
                                    extra.getString("public_key")
                            ))) throw new SecurityException();
                    // For personal-login from meet the signed text is
                    // "eser/personal/login/v1\nandroid_meet\n<challenge>\n<fingerprint>". Other
                    // purposes use a different first line and add the purpose after the app id.
                    // Every part is ASCII, so the US_ASCII encoding below loses nothing.
                    String message = purpose.equals("personal-login") ?
                            "eser/personal/login/v1\n" + app + "\n" + challenge +
                                    "\n" + fingerprintKey(publicKey) :
                            "eser/whop/phone/v1\n" + app + "\n" + purpose + "\n" +
                                    challenge + "\n" + fingerprintKey(publicKey);
                    Signature sig = Signature.getInstance("SHA256withECDSA");
                    sig.initSign((PrivateKey) ks.getKey("eser-whop-phone-sign-v1", null));
                    sig.update(message.getBytes(StandardCharsets.US_ASCII));
                    result.putString(
                            "signature",
                            Base64.getEncoder().encodeToString(sig.sign())
                    );
                } else {
                    throw new SecurityException();
                }
            }
            return result;
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(AuthUtil.localize(
                    "Telefon lisans anahtarı kullanılamadı.",
                    "The phone's license key is unavailable."
            ), e);
        }
    }

    /** Rethrows any throwable unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
