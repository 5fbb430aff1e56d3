/*
 * Carries out one numbered user action on MainActivity, so one Runnable class serves as a button
 * handler, a dialog callback or a follow-up step. The code chosen at construction selects the
 * branch. Several branches build another MainActivityAction as their continuation: 17 refreshes
 * home after the auth and account dialogs, and 24 or 16 runs after the stay-visible confirmation.
 * Codes outside 0–28 fall to the default branch, which reports a linked installation and returns
 * home.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import org.quavoro.meet.MainActivity;
import org.quavoro.meet.SelfieActivity;
import org.quavoro.meet.SosActivity;

/** Etkinliğin kullanıcı eylemlerini yürütür. */
public final class MainActivityAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The code is never range-checked, so a negative value or anything above 28 ends in the
        // default branch.
        switch (action) {
            case 0: activity.applyVisibility("off"); return;
            case 1: activity.startNearbyLocation("15m"); return;
            // Code 24 runs only after the user confirms, then starts nearby location with
            // "always". Code 1, by contrast, starts it for "15m" at once.
            case 2: activity.confirmAlwaysVisible(new MainActivityAction(activity, 24)); return;
            case 3: activity.startOnlineRefresh(); return;
            case 4: {
                // The store is captured for the positive-button listener (mode 2). The negative
                // button has a null listener, so Cancel only closes the dialog.
                final MeetSession store = activity.store;
                new AlertDialog.Builder(activity)
                    .setTitle(LocalizedText.localize(
                            "Tek Android kurulumuna kalıcı eşleme",
                            "Permanently link this Android installation"))
                    .setMessage(LocalizedText.localize(
                            "Bu hesabın Bluetooth ile tanışma hakkı bu kurulumun anahtarına bağlanır. Silme veya başka telefona geçişte anahtarın yerine yenisi kaydedilemez. Pilot hizmetine yalnız uygulama anahtarı iletilir. Eşleme görünürlüğü açmaz.",
                            "Bluetooth access will be linked to this installation's key. If you uninstall or change phones, you cannot register a replacement key. The pilot service receives only the app's key. Your visibility setting stays the same."))
                    .setNegativeButton(LocalizedText.localize("Vazgeç", "Cancel"), null)
                    .setPositiveButton(LocalizedText.localize(
                            "Anladım, bu kurulumu eşleştir",
                            "Link this installation"),
                        new ServerDialogListener(activity, store, 2)).show();
                return;
            }
            // The messenger package is opened only if its signing certificate matches this app's.
            // For a missing package, checkSignatures returns a value other than SIGNATURE_MATCH,
            // so that case also falls through to the not-found message.
            case 5: try {
                    if (activity.getPackageManager().checkSignatures(
                            activity.getPackageName(), "org.quavoro.messenger")
                                == PackageManager.SIGNATURE_MATCH) {
                        Intent chat = Intent.makeMainActivity(new ComponentName(
                                "org.quavoro.messenger",
                                "org.quavoro.messenger.MainActivity"));
                        // NEW_TASK starts the other app in its own task instead of on top of this
                        // activity.
                        chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chat);
                        return;
                    }
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
                activity.showMessage(LocalizedText.localize(
                        "Eşleşen Eser AI Chat uygulaması bulunamadı.",
                        "No matching Eser AI Chat app found."));
                return;
            case 6: activity.showHistory(); return;
            case 7: activity.applyVisibility("15m"); return;
            // Codes 8 and 9 open the same auth dialog in modes 2 and 1; both refresh home through
            // code 17 afterwards.
            case 8: ApiClient.showAuthDialog(activity, new MainActivityAction(activity, 17), 2, null, null); return;
            case 9: ApiClient.showAuthDialog(activity, new MainActivityAction(activity, 17), 1, null, null); return;
            case 10: ApiClient.showAccountStatus(activity, new MainActivityAction(activity, 17), false); return;
            case 11: activity.showProfile(); return;
            // The selfie uses request code 14 and the image picker in case 14 uses 13, so the two
            // results arrive with different codes.
            case 12: activity.startActivityForResult(
                    new Intent(activity, SelfieActivity.class), 14);
                return;
            // After confirmation, code 16 sets visibility to "always"; code 7 sets "15m" and code
            // 0 sets "off" without asking.
            case 13: activity.confirmAlwaysVisible(new MainActivityAction(activity, 16)); return;
            case 14: activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 13);
                return;
            case 15: activity.startSelfie(); return;
            case 16: activity.applyVisibility("always"); return;
            case 17: activity.reloadSession(); return;
            case 18: activity.showHistory(); return;
            // Installs that are not pilot installs get the home screen instead of the settings
            // screen.
            case 19: if (!MeetSession.isPilot(activity)) {
                    activity.showHome();
                } else {
                    activity.showScreen("settings", LocalizedText.localize("Ayarlar", "Settings"));
                    activity.addAccountButton();
                    // "My profile" appears only when hasInternetOrDirect is true, and online
                    // discovery only for an "internet" subscription. Saved conversations is always
                    // added.
                    if (activity.store.hasInternetOrDirect())
                        activity.addButton(LocalizedText.localize("Profilim", "My profile"),
                                new MainActivityAction(activity, 11), -1904918, -15582152);
                    activity.addButton(LocalizedText.localize("Kayıtlı geçmiş", "Saved conversations"),
                            new MainActivityAction(activity, 6), -1904918, -15582152);
                    if (activity.store.matchesSubscription("internet"))
                        activity.addButton(LocalizedText.localize("Çevrimiçi keşif", "Online discovery"),
                                new ScreenTask(activity, 1), -1904918, -15582152);
                    activity.addSettingsButtons();
                }
                return;
            case 20: activity.showOnline(); return;
            case 21: activity.showBluetoothPanel(); return;
            case 22: activity.showHome(); return;
            case 23: activity.showMessage(LocalizedText.localize(
                        "Bu cihaz gizlendi. Sunucudaki son görünürlük en geç iki dakika içinde biter.",
                        "This device is now hidden. Your last visible listing expires on the server within two minutes."));
                return;
            case 24: activity.startNearbyLocation("always"); return;
            case 25: ApiClient.showAccountMenu(activity, new MainActivityAction(activity, 17)); return;
            case 26: {
                SharedPreferences preferences = activity.getSharedPreferences("interface_language", Context.MODE_PRIVATE);
                String current;
                // Android 13 ve sonrasında dil seçimini sistem tutar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    LocaleList locales = activity.getSystemService(LocaleManager.class).getApplicationLocales();
                    if (locales.isEmpty()) {
                        current = "";
                    } else {
                        current = locales.get(0).getLanguage();
                    }
                } else {
                    current = preferences.getString("choice", "");
                }
                // codes and labels are parallel by index, and index 0 ("") means follow the device
                // language. For example, current "en" gives checked 2 so English is ticked, while
                // "de" or "" leaves 0 ticked.
                String[] codes = {"", "tr", "en"};
                String[] labels = {LocalizedText.localize("Cihazın dili", "Device language"), "Türkçe", "English"};
                int checked = 0;
                if ("tr".equals(current)) {
                    checked = 1;
                } else if ("en".equals(current)) {
                    checked = 2;
                }
                // The listener receives the starting index, the codes and the preferences so it
                // can act on the chosen entry.
                new AlertDialog.Builder(activity).setTitle(LocalizedText.localize("Dil", "Language"))
                        .setSingleChoiceItems(labels, checked,
                                new LanguageChoiceListener(checked, activity, codes, preferences))
                        .setNegativeButton(LocalizedText.localize("Vazgeç", "Cancel"), null).show();
                return;
            }
            case 27: ApkUpdateChecker.checkForUpdates(activity); return;
            case 28: activity.startActivity(new Intent(activity, SosActivity.class));
                return;
            default: activity.showMessage(LocalizedText.localize(
                        "Bluetooth kurulumu eşlendi.",
                        "This installation is linked for Bluetooth."
                    ));
                activity.showHome();
        }
    }
}
