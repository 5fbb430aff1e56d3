/*
 * Self-update: a newer release on the stub server, its download and checks, the hand-off to the
 * installer through UpdateFileProvider; then the downloads, archives and names that are refused.
 */
package org.quavoro.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.UpdateFileProvider;
import org.quavoro.stubs.MeetServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AccountApkDownloader;
import unnamed.ApkRelease;
import unnamed.ApkUpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PKG = "org.quavoro.meet";
    /**
     * These are plain bytes, not a real archive. What Android would read from them is supplied to
     * the shadow PackageManager through setPackageArchiveInfo.
     */
    private static final byte[] APK = "the bytes of version 8".getBytes(StandardCharsets.UTF_8);

    @After
    public void withdrawRelease() throws Exception {
        // Resets the release after each test, so the next test on the server returned here starts
        // with none offered.
        AppDriver.server().setRelease(0, null, null);
    }

    @Test
    public void aNewerReleaseIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        MeetServer server = AppDriver.server();
        server.setRelease(8, null, APK);
        PackageInfo installed = AppDriver.installSigned(PKG, "a1b2c3");
        // Installed version 7 against release 8 makes the update count as newer.
        installed.setLongVersionCode(7);
        AppDriver app = AppDriver.start();
        PackageManager pm = app.current.getPackageManager();
        // Without this permission flag the flow could not reach the installer hand-off.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        assertTrue(app.screen(), app.screen().contains("Version 8 is available."));

        app.press("Update");
        assertTrue(app.screen(), app.screen().contains("Version 8 is ready to download."));
        // The stub holds the download until the phone knows what the downloaded archive holds.
        synchronized (server) {
            app.press("Download");
            File incoming = awaitIncoming(app.current);
            shadowOf(pm).setPackageArchiveInfo(incoming.getPath(), archive(8, installed));
        }
        awaitScreen(app, "Version 8 was verified.");
        app.press("Open Android installer");

        // The installer intent is the newest one the driver recorded.
        Intent install = app.handedOff.get(app.handedOff.size() - 1);
        // The provider's authority is the package plus ".updates", and the file name is the
        // lowercase hex SHA-256 of the bytes plus ".apk".
        Uri apk = Uri.parse("content://org.quavoro.meet.updates/" + sha256(APK) + ".apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Left open: closing a ParcelFileDescriptor in Robolectric needs java.io opened to it on this JDK.
        InputStream in = app.current.getContentResolver().openInputStream(apk);
        // The bytes served through the content URI must be exactly the release bytes.
        assertArrayEquals(APK, in.readAllBytes());
    }

    @Test
    public void downloadsAndArchivesThatAreNotTheReleaseAreRefused() throws Exception {
        MeetServer server = AppDriver.server();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        PackageInfo installed = AppDriver.installSigned(PKG, "a1b2c3");
        installed.setLongVersionCode(7);
        String other = sha256("other bytes".getBytes(StandardCharsets.UTF_8));
        // The release announces the hash of "other bytes" while the server serves APK, so the
        // downloaded bytes cannot match.
        server.setRelease(8, other, APK);
        ApkRelease lying = new ApkRelease(8, other, server.url() + "/updates/" + other + ".apk");
        assertRefused("The update file failed its SHA-256 check.",
                () -> new AccountApkDownloader(activity, server.url(), lying).fetch(new CancellationSignal()));
        // After the hash failure the verified-apks directory is empty, so a rejected download is
        // not kept.
        assertEquals(0, new File(activity.getCacheDir(), "verified-apks").list().length);
        // Only the scheme changes to http, and that alone is refused with its own message.
        ApkRelease plain = new ApkRelease(8, other, server.url().replace("https:", "http:") + "/updates/" + other + ".apk");
        assertRefused("Updates require a valid HTTPS address.",
                () -> new AccountApkDownloader(activity, server.url(), plain).fetch(new CancellationSignal()));

        File file = new File(activity.getCacheDir(), "incoming.apk");
        Files.write(file.toPath(), APK);
        // The release hash matches the file here, so only the archive checks below can fail.
        ApkRelease release = new ApkRelease(8, sha256(APK), server.url() + "/updates/x.apk");
        PackageManager pm = activity.getPackageManager();
        // Version 8 is correct but the signer comes from another package's certificate, so the
        // signature check fails.
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive(8, AppDriver.installSigned("org.example.other", "d4e5f6")));
        assertRefused("The APK's signature does not match the installed app.",
                () -> ApkUpdateChecker.verifyApkAgainstInstalled(activity, file, release));
        // Signer correct but version 9 instead of the release's 8 is refused as a different
        // update.
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive(9, installed));
        assertRefused("The downloaded APK is not this update.",
                () -> ApkUpdateChecker.verifyApkAgainstInstalled(activity, file, release));
    }

    @Test
    public void theProviderServesOnlyVerifiedApkNamesReadOnly() throws Exception {
        UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class, PKG + ".updates");
        String name = sha256(APK) + ".apk";
        // Any mode that allows writing is refused with FileNotFoundException, even for a valid
        // name.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse("content://" + PKG + ".updates/" + name), "w"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse("content://" + PKG + ".updates/" + name), "rw"));
        // Refused names include a path escape, uppercase hex, a short name, an extra path segment
        // and a trailing extension. Only the exact 64-lowercase-hex name plus ".apk" is accepted.
        for (String bad : new String[] {"../shared_prefs/apk_update.xml", name.toUpperCase(), "ab.apk",
                name + "/x", sha256(APK) + ".apk.txt"}) {
            assertThrows(bad, IllegalArgumentException.class,
                    () -> provider.openFile(Uri.parse("content://" + PKG + ".updates/" + bad), "r"));
        }
        // The same valid name under a different authority is refused.
        assertThrows(IllegalArgumentException.class,
                () -> provider.openFile(Uri.parse("content://" + PKG + ".other/" + name), "r"));
        assertThrows(UnsupportedOperationException.class,
                () -> provider.delete(Uri.parse("content://" + PKG + ".updates/" + name), null, null));
    }

    /** What Android reads from a downloaded archive: this app, versionCode, signed by signer's certificate. */
    private static PackageInfo archive(int versionCode, PackageInfo signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = PKG;
        archive.setLongVersionCode(versionCode);
        // The archive shares signingInfo with the signer's PackageInfo, which is what the
        // signature comparison reads.
        archive.signingInfo = signer.signingInfo;
        return archive;
    }

    private static void assertRefused(String message, org.junit.function.ThrowingRunnable run) {
        // The exact message matters, since each refusal reason has its own text.
        assertEquals(message, assertThrows(IOException.class, run).getMessage());
    }

    private static File awaitIncoming(Activity activity) throws InterruptedException {
        File dir = new File(activity.getCacheDir(), "verified-apks");
        // Polls 200 times at 25 ms, about five seconds, until exactly one "incoming-" file exists.
        for (int i = 0; i < 200; i++) {
            File[] files = dir.listFiles((d, name) -> name.startsWith("incoming-"));
            if (files != null && files.length == 1) return files[0];
            Thread.sleep(25);
        }
        throw new AssertionError("The download did not start");
    }

    private static void awaitScreen(AppDriver app, String text) {
        // Up to 50 settle rounds give the background verification time to post its result.
        for (int i = 0; i < 50 && !app.screen().contains(text); i++) app.settle();
        assertTrue(app.screen(), app.screen().contains(text));
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() gives lowercase hex, 64 characters for SHA-256, which matches the names
        // the provider accepts.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
