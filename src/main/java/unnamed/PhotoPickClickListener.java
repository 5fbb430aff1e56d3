/*
 * Handles two kinds of click, chosen by the constructor, with payload and extra holding different
 * types for each kind. Kind 0 first stores the activity (weakly referenced) and a ClickHandler
 * built from the MIME types and upload button in ApiClient's static fields. It then opens a
 * chooser for openable images with request code 7731. Kind 1 dismisses the given dialog and starts
 * the target activity class.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;

// Click handler for the profile photo picker and for dialog buttons that open another activity.
public final class PhotoPickClickListener implements View.OnClickListener {
    public final int kind; public final Activity activity;
    public final Object payload, extra;

    public PhotoPickClickListener(Activity activity, String[] mimeTypes, Button uploadButton) { this.kind = 0; this.activity = activity; this.payload = mimeTypes; this.extra = uploadButton; }

    public PhotoPickClickListener(AlertDialog dialog, Activity activity, Class<?> target) { this.kind = 1; this.payload = dialog; this.activity = activity; this.extra = target; }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: { // open photo picker
                String[] mime = (String[]) payload; Button uploadBtn = (Button) extra;
    ClickHandler handler = new ClickHandler(mime, uploadBtn, 0);
    // Both static fields are set before the chooser starts. If no app can handle the intent,
    // clearActivity undoes them and a toast tells the user.
    ApiClient.currentActivityRef = new WeakReference<>(activity); ApiClient.activeSession = handler;
    // CATEGORY_OPENABLE limits the results to content that can be opened as a stream.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    try { activity.startActivityForResult(Intent.createChooser(intent, Localized.text("Profil resmi seç", "Choose profile photo")), 7731); } catch (ActivityNotFoundException e) {
        ApiClient.clearActivity(activity); Toast.makeText(activity, Localized.text("Fotoğraf seçici bulunamadı.", "No photo picker is available."), Toast.LENGTH_LONG).show();
    }
                break;
            }
            case 1: { // close the dialog and open the target activity
                Dialog dlg = (AlertDialog) payload;
                Class<?> target = (Class<?>) extra; dlg.dismiss();
                activity.startActivity(new Intent(activity, target)); break;
            }
        }
    }
}
