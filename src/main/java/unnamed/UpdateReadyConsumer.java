/*
 * Called with the verified APK file and shows an update-ready dialog that names the release's
 * version code. Only the positive button does anything; it passes the activity, server, file and
 * release info to SetupClickListener, while "Not now" just closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.function.Consumer;

public final class UpdateReadyConsumer implements Consumer {
    public final Activity activity;
    public final ApkRelease info;
    public final String server;

    public UpdateReadyConsumer(Activity activity, ApkRelease info, String server) {
        this.activity = activity;
        this.info = info;
        this.server = server;
    }

    @Override
    public final void accept(Object file) {
        // The argument must be a File; anything else throws ClassCastException.
        File apk = (File) file;
        new AlertDialog.Builder(activity)
            .setTitle(AuthUtil.localize("Güncelleme hazır", "Update ready"))
            .setMessage(String.format(AuthUtil.localize("Sürüm %d doğrulandı.", "Version %d was verified."), info.versionCode))
            .setNegativeButton(AuthUtil.localize("Şimdi değil", "Not now"), null)
            .setPositiveButton(AuthUtil.localize("Android kurulumunu aç", "Open Android installer"),
                new SetupClickListener(activity, server, apk, info))
            .show();
    }
}
