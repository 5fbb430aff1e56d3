/*
 * Serves two separate jobs that read the shared fields differently. fetch reads url as the server
 * string and account as an ApkRelease, then downloads and checks an update APK. run reads url as a
 * JSONArray[] and account as a MeetSession, then loads the session's threads into slot 0. fetch
 * writes to a temp file, verifies it, renames it atomically to <sha256>.apk and prunes stale
 * files. Every exit from fetch disconnects the connection and removes the temp file.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.meet.MainActivity;
import org.quavoro.common.BuildConfig;

public final class AccountApkDownloader
implements CheckedTask,
CancellableLoader {
    public final Activity activity;
    public final Serializable url;
    public final Object account;

    public AccountApkDownloader(Activity activity, Serializable url, Object account) {
        this.activity = activity;
        this.url = url;
        this.account = account;
    }

    @Override
    public Object fetch(CancellationSignal signal) throws PackageManager.NameNotFoundException, IOException {
        String server = (String) this.url;
        ApkRelease release = (ApkRelease) this.account;
        String sha256 = release.sha256;
        // The download goes ahead only if the update's server still equals the current normalized
        // service address. Otherwise an IOException is raised through ThrowUtil.
        if (!server.equals(LocalizedText.normalizeServerUrl(BuildConfig.SERVER_URL))) {
            ThrowUtil.throwIoException(LocalizedText.localize("Hesap hizmeti değişti. Yeniden denetleyin.", "The account service changed. Please check again."));
            return null;
        }
        ApkUpdateChecker.rememberRelease(this.activity, server, release);
        File updates = new File(this.activity.getCacheDir(), "verified-apks");
        Files.createDirectories(updates.toPath());
        HttpsURLConnection connection = (HttpsURLConnection)UpdateUtils.validateUpdateUri(release.downloadUrl).toURL().openConnection();
        // Each download gets a unique temp name, so a partial or cancelled download never
        // overwrites the final file.
        File temp = File.createTempFile("incoming-", ".apk", updates);
        // Redirects are not followed, so a 302 fails the status check below instead of downloading
        // from elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // Asks for an uncompressed body, so the content length given to copyVerified describes the
        // bytes actually read.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        // Cancelling from another thread disconnects the connection, which stops a pending
        // download.
        signal.setOnCancelListener(() -> connection.disconnect());
        try {
            signal.throwIfCanceled();
            if (connection.getResponseCode() != 200) {
                throw new IOException(LocalizedText.localize("APK indirilemedi. Yayınlanan HTTPS adresini kontrol edin.", "Could not download the APK. Check its published HTTPS address."));
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(temp.toPath())){
                UpdateUtils.copyVerified(in, out, connection.getContentLengthLong(), sha256);
            }
            // A second check after the copy means a cancel that arrives during the last chunk
            // still stops the verify and the move.
            signal.throwIfCanceled();
            ApkUpdateChecker.verifyApkAgainstInstalled(this.activity, temp, release);
            File target = new File(updates, sha256 + ".apk");
            // The rename replaces any earlier file for the same version in one step, so readers
            // see either the old complete file or the new one.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // drop other downloads older than a day
            File[] files = updates.listFiles();
            if (files != null) {
                for (File file : files) {
                    // For example, a leftover file modified 25 hours ago is deleted, while one
                    // from 2 hours ago and the new target are kept.
                    if (target.equals(file) || file.lastModified() >= System.currentTimeMillis() - 86400000L) continue;
                    file.delete();
                }
            }
            signal.setOnCancelListener(null);
            connection.disconnect();
            // After a successful move the temp path no longer exists, so this delete does nothing
            // on success.
            Files.deleteIfExists(temp.toPath());
            return target;
        }
        catch (Throwable throwable) {
            signal.setOnCancelListener(null);
            connection.disconnect();
            Files.deleteIfExists(temp.toPath());
            // Any failure, including cancellation, still clears the listener, disconnects and
            // removes the partial temp file before rethrowing.
            throw throwable;
        }
    }

    @Override
    public void run() throws PackageManager.NameNotFoundException, IOException, JSONException {
        MainActivity activity = (MainActivity)this.activity;
        JSONArray[] callbackThreads = (JSONArray[])this.url;
        MeetSession session = (MeetSession)this.account;
        // The call blocks on the server. A reply without a "threads" array throws JSONException,
        // and slot 0 stays unset.
        callbackThreads[0] = activity.callSessionServer(session, "threads", new JSONObject()).getJSONArray("threads");
    }

    public AccountApkDownloader(MainActivity activity, MeetSession session, String peer) {
        this.activity = activity;
        this.account = session;
        this.url = peer;
    }
}
