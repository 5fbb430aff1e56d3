/*
 * One dialog click listener for four actions, picked by the action code, with payload cast to what
 * each action needs. The actions save a typed server address, start an enrollment request, copy
 * text to the clipboard, or return a photo. context must be a MainActivity for code 2 and a
 * SelfieActivity for the default.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Toast;

import org.quavoro.meet.MainActivity;
import org.quavoro.meet.SelfieActivity;
import org.quavoro.common.BuildConfig;

public final class ServerDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity context;
    public final Object payload;

    public ServerDialogListener(Activity context, Object payload, int action) {
        this.action = action;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (action) {
            case 0 -> {
                EditText source = (EditText) payload;
                // If setServerAddress refuses the text with IllegalArgumentException, the
                // exception's message is shown as a long toast in place of the saved confirmation.
                try {
                    ApiClient.setServerAddress(context, source.getText().toString());
                    Toast.makeText(context, AuthUtil.localize("Sunucu kaydedildi: ", "Server saved: ") +
                                    AuthUtil.normalizeServerUrl(BuildConfig.SERVER_URL),
                            Toast.LENGTH_SHORT).show();
                } catch (IllegalArgumentException exception) {
                    Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            case 2 -> {
                MainActivity activity = (MainActivity) context;
                MeetSession store = (MeetSession) payload;
                // Runs a DirectEnrollTask in its mode 1 on the store, with MainActivityAction code
                // 29 as the follow-up.
                activity.runServerRequest(new DirectEnrollTask(store, 1),
                        new MainActivityAction(activity, 29));
            }
            case 1 -> {
                String text = (String) payload;
                ClipboardManager manager = context.getSystemService(ClipboardManager.class);
                // Without a clipboard service, the copy is skipped silently.
                if (manager != null) {
                    manager.setPrimaryClip(ClipData.newPlainText("ESDEV1", text));
                }
            }
            default -> {
                SelfieActivity activity = (SelfieActivity) context;
                Bitmap photo = (Bitmap) payload;
                // The photo is returned as the frame extra, encoded by MainActivity.encodePhoto.
                // finish follows so the result is delivered to the calling activity.
                activity.setResult(Activity.RESULT_OK,
                        new Intent().putExtra("frame", MainActivity.encodePhoto(photo)));
                activity.finish();
            }
        }
    }
}
