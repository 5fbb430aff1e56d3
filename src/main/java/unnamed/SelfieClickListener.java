/*
 * Handles a click according to an action code fixed at construction. Action 0 grabs a 180×240
 * preview frame and asks the user to confirm it as the badge photo. Action 1 closes the selfie
 * screen, and any other value starts an update check. Actions 0 and 1 cast the activity to
 * SelfieActivity, so they only work with that activity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.quavoro.meet.SelfieActivity;

// Click handler for the selfie screen buttons and the update action.
public final class SelfieClickListener implements View.OnClickListener {
    public final int action; public final Activity activity;

    public SelfieClickListener(Activity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: { // capture live badge photo
                SelfieActivity selfieActivity = (SelfieActivity) activity;
                // Without a capture session the click does nothing, and a null bitmap below is
                // likewise ignored.
                if (selfieActivity.captureSession == null) return;
                Bitmap bitmap = selfieActivity.previewView.getBitmap(180, 240);
                if (bitmap == null) return;
                ImageView img = new ImageView(selfieActivity);
                img.setImageBitmap(bitmap);
                // Retake has a null listener and just dismisses the dialog. Confirm hands the
                // bitmap to ServerDialogListener with code 3.
                new AlertDialog.Builder(selfieActivity).setTitle(Localized.text("Bu canlı kare onaylansın mı?", "Use this live photo?"))
                        .setMessage(Localized.text("Rozet yaş veya kimlik kanıtı değildir.", "This badge does not verify age or identity."))
                        .setView(img).setNegativeButton(Localized.text("Yeniden çek", "Retake"), null)
                        .setPositiveButton(Localized.text("Onayla", "Confirm"), new ServerDialogListener(selfieActivity, bitmap, 3)).show();
                break;
            }
            case 1: ((SelfieActivity) activity).finish(); break;
            default: ApkUpdateChecker.checkForUpdates(activity); break;
        }
    }
}
