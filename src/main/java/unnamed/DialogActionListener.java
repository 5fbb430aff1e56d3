/*
 * Dialog button handler whose action depends on kind. Kind 0 starts downloading and verifying an
 * APK release, and kind 1 records the release version as dismissed. Any other value, set to 2 by
 * the MainActivity constructor, turns on a named flag. In that case the screen refreshes only when
 * the flag change is accepted, and the extendedDiscovery flag also starts MeetService as a
 * foreground service.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.quavoro.meet.MainActivity;
import org.quavoro.meet.MeetService;

public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final Object payload;
    public final String name;
    public final Activity activity;
    public final int kind;

    /**
     * Kinds 0 and 1 use this constructor. name is passed along with the release to the download
     * and dismiss helpers.
     */
    public DialogActionListener(Activity activity, String name, ApkRelease release, int kind) {

        this.kind = kind;
        this.activity = activity;
        this.name = name;
        this.payload = release;
    }

    public DialogActionListener(MainActivity activity, MeetSession session, String name) {

        this.kind = 2;
        this.activity = activity;
        this.payload = session;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ApkRelease release = (ApkRelease) payload;

                ApkUpdateChecker.runUpdateCheck(
                        activity,
                        AuthUtil.localize(
                                "APK indiriliyor ve imzası doğrulanıyor…",
                                "Downloading the APK and verifying its signature…"),
                        new AccountApkDownloader(activity, name, release),
                        new UpdateReadyConsumer(activity, release, name));
                break;
            case 1:
                ApkUpdateChecker.saveDismissedVersion(activity, name, ((ApkRelease) payload).versionCode);
                break;
            default:
                MainActivity mainActivity = (MainActivity) activity;
                MeetSession session = (MeetSession) payload;

                // The flag is applied only if this session is still the activity's current store,
                // so a dialog that outlives a store change does nothing. If setFlag returns false,
                // the refresh and the service start are skipped.
                if (session == mainActivity.store
                        && session.setFlag(name, true)) {

                    if ("extendedDiscovery".equals(name)) {
                        mainActivity.startForegroundService(
                                new Intent(mainActivity, MeetService.class));
                    }

                    mainActivity.refreshPanel();
                }
                break;
        }
    }
}
