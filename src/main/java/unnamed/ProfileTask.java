/*
 * Runnable posted to MainActivity that either shows a read-only profile dialog (kind 0) or applies
 * a finished chat refresh to the activity (kind 1). The two constructors set kind and reuse the
 * same Object fields for different data, so run casts each field back to what its constructor
 * stored. Kind 0 builds a scrolling column with an optional photo and the bio text. Kind 1
 * compares the fetched peer, nearby and message arrays with the activity's current ones and
 * redraws the thread or online screen only on a change.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Base64;

import org.json.JSONArray;
import org.quavoro.meet.MainActivity;

public final class ProfileTask implements Runnable {
    public final MainActivity activity;
    /**
     * Base64 photo in kind 0; in kind 1, the peer id the refresh was made for.
     */
    public final String photoBase64;
    /**
     * bio, interests, titleKey and titleFallback are Strings in kind 0 but the MeetSession store and
     * three JSONArrays in kind 1; the names fit kind 0 only.
     */
    public final Object bio;
    public final Object interests;
    public final Object titleKey;
    public final Object titleFallback;
    public final int kind;

    public ProfileTask(MainActivity mainActivity, String str, String str2, String str3, String str4, String str5) {
        this.kind = 0;
        this.activity = mainActivity;
        this.photoBase64 = str;
        this.bio = str2;
        this.interests = str3;
        this.titleKey = str4;
        this.titleFallback = str5;
    }

    /**
     * Kind 1: store is the MeetSession the refresh ran against, later compared by identity with
     * activity.store to drop results from a replaced store.
     */
    public ProfileTask(MainActivity mainActivity, MeetSession store, JSONArray peers, JSONArray nearby, JSONArray messages, String peerId) {
        this.kind = 1;
        this.activity = mainActivity;
        this.bio = store;
        this.interests = peers;
        this.titleKey = nearby;
        this.titleFallback = messages;
        this.photoBase64 = peerId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String str = (String) bio;
                String str2 = (String) interests;
                String str3 = (String) titleKey;
                String str4 = (String) titleFallback;
                ScrollView scrollView = new ScrollView(activity);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(activity.dp(20.0f), activity.dp(8.0f), activity.dp(20.0f), activity.dp(12.0f));
                scrollView.addView(linearLayout);
                // An empty string skips the photo entirely.
                if (!photoBase64.isEmpty()) {
                    try {
                        // Malformed base64 throws IllegalArgumentException, which the catch below
                        // swallows, so the dialog still opens without a photo.
                        byte[] decode = Base64.getDecoder().decode(photoBase64);
                        // Payloads above 122880 bytes are skipped. Bounds are then read without
                        // allocating pixels, and the full decode runs only for images 1 to 512
                        // pixels on each side.
                        if (decode.length <= 122880) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(decode, 0, decode.length, options);
                            if (options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 512 && options.outHeight <= 512) {
                                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                                // A null bitmap means the data could not be decoded, and no image
                                // view is added.
                                if (decodeByteArray != null) {
                                    ImageView imageView = new ImageView(activity);
                                    imageView.setContentDescription(AuthUtil.localize("Profil fotoğrafı", "Profile photo"));
                                    imageView.setImageBitmap(decodeByteArray);
                                    linearLayout.addView(imageView, new LinearLayout.LayoutParams(activity.dp(100.0f), activity.dp(100.0f)));
                                }
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                TextView textView = new TextView(activity);
                // Example: empty bio and interests "music" give "No bio added.", a blank line,
                // then "Interests: music", each part localized.
                textView.setText((str.isEmpty() ? AuthUtil.localize("Tanıtım eklenmemiş.", "No bio added.") : str) + (!str2.isEmpty() ? "\n\n" + AuthUtil.localize("İlgi alanları: ", "Interests: ") + str2 : ""));
                linearLayout.addView(textView);
                new AlertDialog.Builder(activity).setTitle(AuthUtil.formatGenderLabel(str3, str4)).setView(scrollView).setPositiveButton(AuthUtil.localize("Kapat", "Close"), null).show();
                return;
            }
            default: {
                MeetSession meetChat = (MeetSession) bio;
                JSONArray jSONArray = (JSONArray) interests;
                JSONArray jSONArray2 = (JSONArray) titleKey;
                JSONArray jSONArray3 = (JSONArray) titleFallback;
                // refreshing is cleared unconditionally, before any check that may discard the
                // result.
                activity.refreshing = false;
                // Results are dropped when the activity is not resumed, its store was replaced, or
                // the store no longer matches the internet subscription.
                if (activity.resumed && activity.store == meetChat && meetChat.matchesSubscription("internet")) {
                    boolean z;
                    // Arrays are compared by their serialized text; a difference in any of the
                    // three counts as a change.
                    if (jSONArray.toString().equals(activity.peers.toString()) && jSONArray2.toString().equals(activity.nearby.toString()) && jSONArray3.toString().equals(activity.messages.toString())) {
                        z = false;
                    } else {
                        z = true;
                    }
                    activity.peers = jSONArray;
                    activity.nearby = jSONArray2;
                    // peers and nearby are always replaced, but messages only when the refresh was
                    // for the peer currently selected.
                    if (activity.peerId.equals(photoBase64)) {
                        activity.messages = jSONArray3;
                    }
                    // showThread rebuilds the thread view, so the draft text and focus are
                    // captured first and restored afterwards.
                    if (z && activity.screen.equals("thread") && activity.inThread && activity.peerId.equals(photoBase64)) {
                        String obj = activity.messageField != null ? activity.messageField.getText().toString() : "";
                        boolean z2 = activity.messageField != null && activity.messageField.hasFocus();
                        activity.showThread();
                        // The draft is put back only when non-empty, with the cursor at its end.
                        if (!(activity.messageField == null || obj.isEmpty())) {
                            activity.messageField.setText(obj);
                            activity.messageField.setSelection(obj.length());
                        }
                        if (activity.messageField != null && z2) {
                            activity.messageField.requestFocus();
                            return;
                        }
                        return;
                    } else if (z && activity.screen.equals("online")) {
                        activity.showOnline();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
        }
    }
}
