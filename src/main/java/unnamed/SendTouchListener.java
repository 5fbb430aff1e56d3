/*
 * Drives the SOS hold-to-send button. Pressing starts a hold on the controller. Lifting inside the
 * button sends the alert. Lifting outside, or a cancelled gesture, only shows a cancelled status.
 * Every event returns true, so the view keeps receiving the whole gesture after ACTION_DOWN.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

/** Düğme dışında bırakılan veya iptal edilen dokunuşta alarmı göndermez. */
public final class SendTouchListener implements View.OnTouchListener {
    public final AlertController owner;

    public SendTouchListener(AlertController owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                owner.press();
                return true;
            case MotionEvent.ACTION_UP:
                // Event coordinates are relative to the view, so "inside" means 0 ≤ x < width and
                // 0 ≤ y < height. On a 200-pixel-wide button, lifting at x = 200 counts as outside
                // and cancels.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < view.getWidth()
                        && event.getY() < view.getHeight()) owner.release();
                else owner.showStatus(LocalizedText.localize(
                        "Gönderim iptal edildi.", "Alert canceled."
                ));
                return true;
            case MotionEvent.ACTION_CANCEL:
                owner.showStatus(LocalizedText.localize(
                        "Gönderim iptal edildi.", "Alert canceled."
                ));
                return true;
            default:
                return true;
        }
    }
}
