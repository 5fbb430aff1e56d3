/*
 * Dispatches a Consumer callback by kind, with first, second and the accepted value cast to
 * different types for each case. Kind 0 records a picked profile photo. Kind 1 turns an
 * approximate location into a grid cell and starts a PresenceOrChatTask. Kind 2 stores a fresh
 * coarse fix on an SOS controller. Any other kind shows the outcome of an update check.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.widget.Button;

import java.util.function.Consumer;

import org.quavoro.meet.MainActivity;

public final class ClickHandler implements Consumer {
    public final int kind;
    public final Object first;
    public final Object second;
	
	public ClickHandler(Object first, Object second, int kind) {this.first = first; this.second = second; this.kind = kind;}

    @Override
    public final void accept(Object value) {
		switch (kind) {
			case 0:
				String[] selectedPhoto = (String[]) first;
				Button button = (Button) second;
				// The one-element array lets the code that created this handler read the chosen
				// photo after the callback runs.
				selectedPhoto[0] = (String) value;
				button.setText(LocalizedText.localize(
						"Profil resmi seçildi ✓ (değiştir)",
						"Profile photo selected ✓ (change)"));
				break;
			case 1:
				MainActivity activity = (MainActivity) first;
				AccountApkDownloader locationRequest = (AccountApkDownloader) second;
				Location location = (Location) value;
				// Results arriving while the activity is not resumed are dropped without any
				// message.
				if (activity.resumed) {
					if (location == null) {
						activity.showMessage(LocalizedText.localize(
								"Yaklaşık konum alınamadı.",
								"Couldn't get your approximate location."));
					} else {
						String cell = UpdateUtils.gridKey(location.getLatitude(),
								location.getLongitude());
						// The session and web mode are taken from the task captured when the request
						// started, so a result for a replaced session is ignored below.
						MainActivity owner = (MainActivity) locationRequest.activity;
						MeetSession session = (MeetSession) locationRequest.account;
						String webMode = (String) locationRequest.url;
						// Only act if the session is still the current one and may go online.
						if (session == owner.store && session.matchesSubscription("internet")) {
							owner.runServerRequest(new PresenceOrChatTask(session, webMode, cell, 0),
									new ScreenTask(owner, 0));
						}
					}
				}
				break;
			case 2:
				AlertController controller = (AlertController) first;
				CancellationSignal signal = (CancellationSignal) second;
				Location fixedLocation = (Location) value;
				// A different pending signal means the request was superseded, so its late result
				// is discarded.
				if (signal != controller.pendingSignal || !controller.enabled
						|| !controller.isLocationWanted() || fixedLocation == null) break;
				long fixNanos = fixedLocation.getElapsedRealtimeNanos();
				// Ages use the elapsed-realtime clock, unaffected by wall-clock changes. A
				// non-positive timestamp or a fix apparently from the future is rejected, and
				// 600000000000 ns is the ten-minute limit.
				long ageNanos = SystemClock.elapsedRealtimeNanos()
						- fixNanos;
				// Accept only fixes at most ten minutes old.
				if (fixNanos <= 0 || ageNanos < 0
						|| ageNanos > 600000000000L) break;
				controller.coarseLocation = CoarseLocation.fromDegrees(
						fixedLocation.getLatitude(), fixedLocation.getLongitude());
				// fixTime records when the fix was taken, not when it was delivered.
				controller.fixTime = fixNanos;
				break;
			default:
				Activity screen = (Activity) first;
				String server = (String) second;
				ApkRelease release = (ApkRelease) value;
				// The notice view is refreshed before any outcome is shown, including the
				// no-release case.
				ApkUpdateChecker.refreshNoticeView(screen, server);
				if (release == null) {
					ApkUpdateChecker.showAlert(
							screen,
							LocalizedText.localize(
									"Bu telefon için yeni bir sürüm yayımlanmadı.",
									"No new version is available for this phone."));
				} else {
					int remoteVersion;
					try {
						remoteVersion = release.versionCode;
						// Equal versions count as current. For example, installed 12 and remote 12
						// gives "up to date", while remote 13 goes on to the download dialog. Any
						// failure reading the installed version shows its own alert instead.
						if (remoteVersion <= ApiClient.getVersionCode(
								screen)) {
							ApkUpdateChecker.showAlert(
									screen,
									LocalizedText.localize(
											"Güncel sürümü kullanıyorsunuz.",
											"Your app is up to date."));
							break;
						}
					} catch (Exception exception) {
						ApkUpdateChecker.showAlert(
								screen,
								LocalizedText.localize(
										"Yüklü sürüm okunamadı.",
										"Could not read the installed version."));
						break;
					}
					// Both buttons receive the same screen, server and release, and
					// DialogActionListener tells them apart by kind: 1 for "Not now" and 0 for
					// "Download".
					new AlertDialog.Builder(screen)
							.setTitle(LocalizedText.localize(
									"Güncelleme var",
									"Update available"))
							.setMessage(
									String.format(
											LocalizedText
													.localize(
															"Sürüm %d indirilebilir. Kurulumu Android ekranında onaylayacaksınız.",
															"Version %d is ready to download. Android will ask you to confirm the installation."),
									remoteVersion))
							.setNegativeButton(
									LocalizedText.localize(
											"Şimdi değil",
											"Not now"),
									new DialogActionListener(
											screen, server, release,
											1))
							.setPositiveButton(
									LocalizedText.localize(
											"İndir", "Download"),
									new DialogActionListener(
											screen, server, release,
											0))
							.show();
				}
				break;
		}
	}
}
