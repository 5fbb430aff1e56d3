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
     * bio, interests, name and gender are Strings in kind 0 but the MeetSession store and three
     * JSONArrays in kind 1; the names fit kind 0 only.
     */
    public final Object bio;
    public final Object interests;
    public final Object name;
    public final Object gender;
    public final int kind;

    public ProfileTask(MainActivity mainActivity, String photoBase64, String bio, String interests, String name, String gender) {
        this.kind = 0;
        this.activity = mainActivity;
        this.photoBase64 = photoBase64;
        this.bio = bio;
        this.interests = interests;
        this.name = name;
        this.gender = gender;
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
        this.name = nearby;
        this.gender = messages;
        this.photoBase64 = peerId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                String bioText = (String) bio;
                String interestText = (String) interests;
                String nickname = (String) name;
                String genderValue = (String) gender;
                ScrollView scrollView = new ScrollView(activity);
                LinearLayout column = new LinearLayout(activity);
                column.setOrientation(LinearLayout.VERTICAL);
                column.setPadding(activity.dp(20.0f), activity.dp(8.0f), activity.dp(20.0f), activity.dp(12.0f));
                scrollView.addView(column);
                // An empty string skips the photo entirely.
                if (!photoBase64.isEmpty()) {
                    try {
                        // Malformed base64 throws IllegalArgumentException, which the catch below
                        // swallows, so the dialog still opens without a photo.
                        byte[] photo = Base64.getDecoder().decode(photoBase64);
                        // Payloads above 122880 bytes are skipped. Bounds are then read without
                        // allocating pixels, and the full decode runs only for images 1 to 512
                        // pixels on each side.
                        if (photo.length <= 122880) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                            if (options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 512 && options.outHeight <= 512) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                                // A null bitmap means the data could not be decoded, and no image
                                // view is added.
                                if (bitmap != null) {
                                    ImageView imageView = new ImageView(activity);
                                    imageView.setContentDescription(AuthUtil.localize("Profil fotoğrafı", "Profile photo"));
                                    imageView.setImageBitmap(bitmap);
                                    column.addView(imageView, new LinearLayout.LayoutParams(activity.dp(100.0f), activity.dp(100.0f)));
                                }
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                TextView textView = new TextView(activity);
                // Example: empty bio and interests "music" give "No bio added.", a blank line,
                // then "Interests: music", each part localized.
                textView.setText((bioText.isEmpty() ? AuthUtil.localize("Tanıtım eklenmemiş.", "No bio added.") : bioText) + (!interestText.isEmpty() ? "\n\n" + AuthUtil.localize("İlgi alanları: ", "Interests: ") + interestText : ""));
                column.addView(textView);
                new AlertDialog.Builder(activity).setTitle(AuthUtil.formatGenderLabel(nickname, genderValue)).setView(scrollView).setPositiveButton(AuthUtil.localize("Kapat", "Close"), null).show();
                return;
            }
            default: {
                MeetSession store = (MeetSession) bio;
                JSONArray peers = (JSONArray) interests;
                JSONArray nearby = (JSONArray) name;
                JSONArray messages = (JSONArray) gender;
                // refreshing is cleared unconditionally, before any check that may discard the
                // result.
                activity.refreshing = false;
                // Results are dropped when the activity is not resumed, its store was replaced, or
                // the store no longer matches the internet subscription.
                if (activity.resumed && activity.store == store && store.matchesSubscription("internet")) {
                    boolean changed;
                    // Arrays are compared by their serialized text; a difference in any of the
                    // three counts as a change.
                    if (peers.toString().equals(activity.peers.toString()) && nearby.toString().equals(activity.nearby.toString()) && messages.toString().equals(activity.messages.toString())) {
                        changed = false;
                    } else {
                        changed = true;
                    }
                    activity.peers = peers;
                    activity.nearby = nearby;
                    // peers and nearby are always replaced, but messages only when the refresh was
                    // for the peer currently selected.
                    if (activity.peerId.equals(photoBase64)) {
                        activity.messages = messages;
                    }
                    // showThread rebuilds the thread view, so the draft text and focus are
                    // captured first and restored afterwards.
                    if (changed && activity.screen.equals("thread") && activity.inThread && activity.peerId.equals(photoBase64)) {
                        String draft = activity.messageField != null ? activity.messageField.getText().toString() : "";
                        boolean focused = activity.messageField != null && activity.messageField.hasFocus();
                        activity.showThread();
                        // The draft is put back only when non-empty, with the cursor at its end.
                        if (!(activity.messageField == null || draft.isEmpty())) {
                            activity.messageField.setText(draft);
                            activity.messageField.setSelection(draft.length());
                        }
                        if (activity.messageField != null && focused) {
                            activity.messageField.requestFocus();
                            return;
                        }
                        return;
                    } else if (changed && activity.screen.equals("online")) {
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
