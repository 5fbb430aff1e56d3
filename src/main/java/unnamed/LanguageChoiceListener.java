/*
 * Handles a pick in a language dialog whose items match languageTags by index. The dialog is
 * always dismissed, and picking the index given as current changes nothing. Any other pick is
 * applied through the system locale manager, or it is saved to preferences and the activity is
 * recreated.
 */
package unnamed;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

public final class LanguageChoiceListener implements DialogInterface.OnClickListener {

    public final int currentIndex;
    public final Activity activity;
    public final String[] languageTags;
    public final SharedPreferences prefs;

    public LanguageChoiceListener(
            int currentIndex,
            Activity activity,
            String[] languageTags,
            SharedPreferences prefs) {

        this.currentIndex = currentIndex;
        this.activity = activity;
        this.languageTags = languageTags;
        this.prefs = prefs;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        // Re-picking the current index skips a locale change and, on older systems, an activity
        // recreate that would leave the language as it was.
        if (currentIndex == which) {
            return;
        }

        // Android 13+ manages per-app locales itself; older versions store the choice and recreate
        if (Build.VERSION.SDK_INT >= 33) {

            String tag = languageTags[which];

            LocaleManager manager = activity.getSystemService(LocaleManager.class);

            manager.setApplicationLocales(LocaleList.forLanguageTags(tag));

        } else {

            // The tag is stored under the key choice before recreate. apply writes to disk
            // asynchronously but updates the in-memory preferences at once, so the rebuilt
            // activity can already read the value.
            prefs.edit()
                    .putString("choice", languageTags[which])
                    .apply();

            activity.recreate();
        }
    }
}
